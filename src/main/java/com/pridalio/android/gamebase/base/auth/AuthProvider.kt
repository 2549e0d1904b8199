package com.pridalio.android.gamebase.base.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * An identity provider (IdP) adapter: it logs the user in with the IdP and hands back the IdP's
 * credential and profile, which the Gamebase login then sends to the server.
 */
interface AuthProvider {
    val providerName: String?
    val accessToken: String?
    val userId: String?
    val profile: AuthProviderProfile?
    val isLoginSupported: Boolean

    /** The error from initialize(), or null when it succeeded. */
    val initError: GamebaseException?

    fun initialize(context: Context, configuration: AuthProviderConfiguration)

    fun login(activity: Activity, configuration: AuthProviderConfiguration, callback: LoginCallback)

    /**
     * The callback is nullable and has only onSuccess, so a failed logout cannot be reported
     * through it.
     */
    fun logout(activity: Activity, callback: LogoutCallback?)

    /**
     * As with logout, a withdraw can report only success to its callback.
     */
    fun withdraw(activity: Activity, callback: WithdrawCallback?)

    /** Forwarded from the host activity, for providers that start an activity for their result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /** Exactly one of these is called for each login. */
    interface LoginCallback {
        // Both arguments are nullable, so a provider may succeed without giving a profile.
        fun onSuccess(credential: AuthProviderCredential?, profile: AuthProviderProfile?)

        fun onFail(gbException: GamebaseException?)

        /** The user left the login; data is the result the login screen returned, if any. */
        fun onCancel(data: Intent?)
    }

    fun interface LogoutCallback {
        fun onSuccess()
    }

    fun interface WithdrawCallback {
        fun onSuccess()
    }
}
