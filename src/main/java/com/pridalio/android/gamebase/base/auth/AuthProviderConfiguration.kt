package com.pridalio.android.gamebase.base.auth

/**
 * How one IdP is set up for this app: its name, the app's client id and secret at the IdP, and
 * free-form settings in additionalInfo and extraParams.
 */
class AuthProviderConfiguration(
    val providerName: String?,
    val clientId: String?,
    val clientSecret: String? = null,
    val isDebugMode: Boolean = false,
    val additionalInfo: Map<String, Any>? = null,
    val extraParams: Map<String, Any>? = null
)
