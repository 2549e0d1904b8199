/*
 * String keys for the extras that carry the login page setup into the login activity and the
 * session, token, code or error result back to the caller.
 */
package com.pridalio.android.gamebase.auth.activity

internal object LoginIntentKeys {
    const val TITLE_KEY = "title"
    const val TITLE_BG_COLOR_KEY = "titleBgColor"
    const val TITLE_TEXT_COLOR_KEY = "titleTextColor"
    const val URL_KEY = "url"
    const val SERVICE_CALLBACK_URL_KEY = "serviceCallbackUrl"
    const val AUTH_SESSION_KEY = "authSession"
    const val ACCESS_TOKEN_KEY = "accessToken"
    const val AUTH_CODE_KEY = "authCode"
    const val ERROR_JSON_STRING_KEY = "errorJsonString"
    const val LOGIN_URL_KEY = "loginUrl"
}
