package com.pridalio.android.gamebase.authtoken.observer

import com.pridalio.android.gamebase.auth.data.AuthToken

/**
 * Told each time a login gives a new auth token.
 */
interface AuthTokenUpdateListener {
    /**
     * The IdP codes may be null; the token never is.
     */
    fun onAuthTokenUpdate(authToken: AuthToken, idPCode: String?, thirdIdPCode: String?)
}
