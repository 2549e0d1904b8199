/*
 * Shared values for the Twitter login: preference keys for the saved tokens, OAuth endpoint URLs,
 * the callback URL, result codes and intent extra keys exchanged with TwitterActivity, and a
 * script that reads the PIN from the authorization page.
 */
package com.pridalio.android.gamebase.auth.twitter;

public class TwitterConstants {

    /**
     * Returns the inner HTML of the code element under #oauth_pin, or null when that element is
     * missing.
     */
    public static final String PIN_SCRIPT = "(function() { var ele_code = document.querySelector('#oauth_pin > p > kbd > code'); if(ele_code === null) return null; var code = ele_code.innerHTML; return code;})()";
    public static final String ACCESS_TOKEN_KEY = "twitterAccessToken";

    public static final String ACCESS_TOKEN_SECRET_KEY = "twitterAccessTokenSecret";


    public static final String API_BASE_URL = "https://api.twitter.com";
    /**
     * Every endpoint is built on API_BASE_URL, so changing the host there moves all requests.
     */
    public static final String REQUEST_TOKEN_URL = API_BASE_URL + "/oauth/request_token";
    public static final String AUTHENTICATE_URL = API_BASE_URL + "/oauth/authenticate";
    public static final String AUTHORIZE_URL = API_BASE_URL + "/oauth/authorize";
    public static final String ACCESS_TOKEN_URL = API_BASE_URL + "/oauth/access_token";
    /**
     * include_email=true asks for an email field in the profile JSON that TwitterProfile wraps.
     */
    public static final String VERIFY_CREDENTIALS_URL = API_BASE_URL + "/1.1/account/verify_credentials.json?include_email=true";

    public static final String OAUTH_TOKEN_PARAM = "oauth_token";
    public static final String OAUTH_VERIFIER_PARAM = "oauth_verifier";
    public static final String DENIED = "denied";

    /**
     * Used as the OAuth callback when PIN mode is off. In PIN mode the request-token call passes
     * oob instead.
     */
    public static final String CALLBACK_URL = "gamebase://twitterLoginCallback";

    /**
     * These are the result codes onActivityResult checks. Any other value is reported and handled
     * like a cancel.
     */
    public static final int RESULT_SUCCESS = 100;
    public static final int RESULT_CANCELED = 101;
    public static final int RESULT_ERROR = 102;

    public static final String EXTRA_TWITTER_LOGIN_URL = "twitterLoginUrl";
    public static final String EXTRA_OAUTH_TOKEN = "oAuthToken";
    public static final String EXTRA_SHOULD_CLEAR_SESSION = "shouldClearSession";
    public static final String EXTRA_IS_DEBUG_MODE = "isDebugMode";
    /**
     * EXTRA_IS_USING_PIN_CODE and EXTRA_USING_PIN_CODE hold the same key text, so both name the
     * same extra.
     */
    public static final String EXTRA_IS_USING_PIN_CODE = "isUsingPinCode";
    public static final String EXTRA_PIN_CODE = "pinCode";     // Return param
    public static final String EXTRA_OAUTH_VERIFIER = "oAuthVerifier"; // Return param
    public static final String EXTRA_ERROR = "error";           // Return param
    public static final String EXTRA_LOGIN_URL = "loginUrl";      // Sign-In url

    public static final String TWITTER_LOGIN_TITLE = "Twitter Login";
    /**
     * Used by startActivityForResult and checked in onActivityResult.
     */
    public static final int REQUEST_CODE = 38501;
    public static final String EXTRA_USING_PIN_CODE = "isUsingPinCode";

    public static final String JS_INTERFACE_NAME = "twitterJsInterface";
}
