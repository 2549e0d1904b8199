package com.pridalio.android.gamebase.base.auth

/**
 * What an IdP login returns, sent to the server as the IdP block of a login or mapping request.
 * Each IdP fills the fields it has (a token pair, or a session or authorization code).
 */
class AuthProviderCredential @JvmOverloads constructor(
    val providerName: String?,
    val accessToken: String?,
    val accessTokenSecret: String? = null,
    val authorizationCode: String? = null,
    val subCode: String? = null,
    val session: String? = null,
    val extraParams: Map<String, Any>? = null
)
