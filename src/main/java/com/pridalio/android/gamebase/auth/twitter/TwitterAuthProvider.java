/*
 * Runs a three-legged OAuth login against Twitter for the Gamebase auth layer. initialize builds
 * the signpost consumer and provider and loads any tokens saved in encrypted preferences. login
 * installs the security provider, then AuthManager either verifies the saved tokens or gets a
 * request token and opens TwitterActivity. onActivityResult takes back the verifier or PIN,
 * retrieveAccessToken exchanges it for access tokens, and CredentialsVerifier fetches the profile
 * before finishWithError reports on the main thread. The shared oAuthConsumer carries the request
 * token between steps, so a request token must be obtained before retrieveAccessToken runs.
 */
package com.pridalio.android.gamebase.auth.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.security.ProviderInstaller;
import com.pridalio.android.gamebase.GamebaseInternalReportKt;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.ValidationUtil;
import com.pridalio.android.gamebase.base.auth.AuthProvider;
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration;
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.json.JSONObject;

public class TwitterAuthProvider implements AuthProvider {

    private static final String TAG = "AuthTwitter";

    /**
     * Taken from the configuration in initialize and stored inside every credential this class
     * builds.
     */
    private String providerName;

    /**
     * Set after a successful verify_credentials call, or built from the token fields in
     * finishWithError. Cleared on logout, withdraw, cancel and failure.
     */
    private AuthProviderCredential credential;

    /**
     * Built from the verify_credentials JSON. It stays null until that call succeeds, so getUserId
     * returns null before then.
     */
    private AuthProviderProfile profile;

    /**
     * Holds the result of the null checks in initialize; null means both the context and the
     * configuration were present.
     */
    private GamebaseException initError;

    /**
     * Told the outcome of the ProviderInstaller attempt; the listener that calls it runs on the
     * main thread.
     */
    interface ProviderInstallCallback {
        void onInstallResult(boolean isSuccess);
    }

    /**
     * Called on the verifier's background thread, not the main thread. Implementations that report
     * to the app go through finishWithError, which posts to the main looper.
     */
    interface VerifyCallback {
        void onFailure(GamebaseException error);

        void onSuccess(String accessToken);
    }

    /**
     * Holds the current access token pair. It is loaded from preferences in initialize, written by
     * retrieveAccessToken and cleared by clearTokens. A non-null token makes login try
     * verification before a new authorization.
     */
    String accessToken;

    String accessTokenSecret;

    public Context applicationContext;

    public boolean isDebugMode;
    public String consumerKey;
    public String consumerSecret;
    /**
     * Both signpost objects are created in initialize. The consumer keeps whichever token was set
     * last, request token or access token, so the steps that use it must run one after another.
     */
    public OAuthProvider oAuthProvider;
    public OAuthConsumer oAuthConsumer;
    /**
     * Set on each login and nulled after the first success, failure or cancel, so each login
     * reports its result once.
     */
    public AuthProvider.LoginCallback loginCallback;
    /**
     * Chosen in login by isUsingPinCode. It decides the OAuth callback and which result extra
     * holds the verifier.
     */
    public boolean usingPinCode;
    /**
     * Static, so it applies to every instance. It is forwarded to TwitterActivity as an intent
     * extra.
     */
    public static boolean shouldClearSession;

    // Checks the given tokens with the verify_credentials API and stores the profile and tokens on success.
    class CredentialsVerifier {
        /**
         * The verifier signs the request with this pair. The credential it builds and the values
         * it saves come from the outer accessToken fields.
         */
        private final String accessToken;
        private final String accessTokenSecret;

        CredentialsVerifier(String accessToken, String accessTokenSecret) {
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
        }

        /**
         * Makes the request on a new thread. verifyCallback is called from that thread after the
         * connection has been closed.
         */
        final void verifyCredentials(final VerifyCallback verifyCallback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GamebaseException gamebaseException = null;
                    HttpURLConnection httpURLConnection = null;
                    try {
                        // Overwrites the consumer's token, so the signature uses this pair and not
                        // a request token left over from an earlier step.
                        TwitterAuthProvider.this.oAuthConsumer.setTokenWithSecret(CredentialsVerifier.this.accessToken, CredentialsVerifier.this.accessTokenSecret);
                        // sign(String) returns the URL with the OAuth signature parameters
                        // appended, so no Authorization header is set here.
                        String signedUrl = TwitterAuthProvider.this.oAuthConsumer.sign(TwitterConstants.VERIFY_CREDENTIALS_URL);
                        httpURLConnection = (HttpURLConnection) new URL(signedUrl).openConnection();
                        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
                        httpURLConnection.setRequestProperty("Accept", "application/json");
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.connect();
                        int responseCode = httpURLConnection.getResponseCode();
                        String responseMessage = httpURLConnection.getResponseMessage();
                        // Any status other than 200 becomes an error. Returning here still runs
                        // the finally block, which closes the connection and calls onFailure.
                        if (responseCode != 200) {
                            gamebaseException = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.auth.twitter.AuthTwitter", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, "Twitter verify_credentials API request is failed(code: " + responseCode + ", message: " + responseMessage + ")");
                            return;
                        }
                        InputStream inputStream = httpURLConnection.getInputStream();
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Reads the body in 1 KB chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = inputStream.read(buffer, 0, buffer.length);
                            if (read == -1) {
                                byte[] byteArray = byteArrayOutputStream.toByteArray();
                                // new String decodes with the platform default charset, which is
                                // UTF-8 on Android.
                                Map<String, Object> map = JsonUtil.toMap(new String(byteArray));
                                // The profile, credential and saved tokens are set only after the
                                // whole body has been read and parsed. A parse exception skips all
                                // three and goes to the catch.
                                TwitterAuthProvider.this.profile = new TwitterProfile(map);
                                TwitterAuthProvider.this.credential = new AuthProviderCredential(TwitterAuthProvider.this.providerName, TwitterAuthProvider.this.accessToken, TwitterAuthProvider.this.accessTokenSecret);
                                // Writes the pair to encrypted preferences, so a verified login
                                // survives a restart and is picked up by the next initialize.
                                TwitterAuthProvider.this.saveAccessToken(TwitterAuthProvider.this.accessToken);
                                TwitterAuthProvider.this.saveAccessTokenSecret(TwitterAuthProvider.this.accessTokenSecret);
                                gamebaseException = null;
                                break;
                            } else {
                                byteArrayOutputStream.write(buffer, 0, read);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, whether URL, I/O or JSON, is wrapped as an external-library
                        // auth error.
                        gamebaseException = GamebaseError.newError("com.pridalio.android.gamebase.auth.twitter.AuthTwitter", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, e);
                    } finally {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        // Exactly one callback runs per call: onFailure if an error was recorded,
                        // otherwise onSuccess with this verifier's token.
                        if (gamebaseException != null) {
                            Logger.w(TwitterAuthProvider.TAG, "Twitter verify_credentials API request is failed.(" + gamebaseException.getMessage() + ")");
                            verifyCallback.onFailure(gamebaseException);
                        } else {
                            verifyCallback.onSuccess(CredentialsVerifier.this.accessToken);
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public String getProviderName() {
        return this.providerName;
    }

    private void clearCredential() {
        this.credential = null;
    }

    private void clearProfile() {
        this.profile = null;
    }

    /**
     * Removes both the stored values and the in-memory pair, so the next login finds no token to
     * verify and starts a new authorization.
     */
    private void clearTokens() {
        PreferencesUtil.putString(TwitterConstants.ACCESS_TOKEN_KEY, null);
        PreferencesUtil.putString(TwitterConstants.ACCESS_TOKEN_SECRET_KEY, null);
        this.accessToken = null;
        this.accessTokenSecret = null;
    }

    @Override
    public String getAccessToken() {
        return this.accessToken;
    }

    @Override
    public String getUserId() {
        // Null until a verification has produced a profile, and again after logout, withdraw,
        // cancel or failure.
        return this.profile == null ? null : this.profile.getUserId();
    }

    @Override
    public AuthProviderProfile getProfile() {
        return this.profile;
    }

    /**
     * Encrypts the value into preferences, then updates memory. It is called only after
     * verification succeeds.
     */
    private void saveAccessToken(String accessToken) {
        PreferencesUtil.putEncryptedString(TwitterConstants.ACCESS_TOKEN_KEY, accessToken);
        this.accessToken = accessToken;
    }

    private void saveAccessTokenSecret(String accessTokenSecret) {
        PreferencesUtil.putEncryptedString(TwitterConstants.ACCESS_TOKEN_SECRET_KEY, accessTokenSecret);
        this.accessTokenSecret = accessTokenSecret;
    }

    @Override
    public void initialize(Context context, AuthProviderConfiguration authProviderConfiguration) {
        Logger.d(TAG, "initialize()");
        // Stops at the first null argument. The error is kept for getInitError, and the remaining
        // fields stay unset.
        this.initError = ValidationUtil.checkNotNull(context, "applicationContext");
        if (this.initError != null) {
            return;
        }
        this.initError = ValidationUtil.checkNotNull(authProviderConfiguration, "configuration");
        if (this.initError != null) {
            return;
        }
        this.applicationContext = context;
        this.providerName = authProviderConfiguration.getProviderName();
        Logger.d(TAG, "Auth Twitter Adapter Version: 2.24.0");
        this.isDebugMode = authProviderConfiguration.isDebugMode();
        this.consumerKey = authProviderConfiguration.getClientId();
        this.consumerSecret = authProviderConfiguration.getClientSecret();
        // The configuration's client id and secret serve as the OAuth consumer key and secret.
        this.oAuthConsumer = new DefaultOAuthConsumer(this.consumerKey, this.consumerSecret);
        // Request tokens come from REQUEST_TOKEN_URL and exchanges go to ACCESS_TOKEN_URL, with
        // AUTHENTICATE_URL as the user authorization page.
        this.oAuthProvider = new DefaultOAuthProvider(TwitterConstants.REQUEST_TOKEN_URL, TwitterConstants.ACCESS_TOKEN_URL, TwitterConstants.AUTHENTICATE_URL);
        // Restores tokens saved by an earlier verified login. Both stay null when nothing was
        // stored.
        this.accessToken = PreferencesUtil.getEncryptedString(TwitterConstants.ACCESS_TOKEN_KEY, null);
        this.accessTokenSecret = PreferencesUtil.getEncryptedString(TwitterConstants.ACCESS_TOKEN_SECRET_KEY, null);
    }

    @Override
    public void login(final Activity activity, final AuthProviderConfiguration authProviderConfiguration, final AuthProvider.LoginCallback callback) {
        // Replaces any earlier callback, so a late result from an unfinished earlier login is
        // reported to this one.
        this.loginCallback = callback;
        this.usingPinCode = isUsingPinCode(authProviderConfiguration);
        // Overrides the debug flag read in initialize with this configuration's value. That value
        // is later passed to TwitterActivity.
        this.isDebugMode = authProviderConfiguration.isDebugMode();
        // The installer gets the application context, while AuthManager keeps the activity for
        // launching TwitterActivity later.
        installProviderAsync(activity.getApplicationContext(), new AuthManager(this, activity));
    }

    @Override
    public void logout(final Activity activity, AuthProvider.LogoutCallback callback) {
        Logger.d(TAG, "logout()");
        // Clears the credential, profile and stored tokens, then reports success at once. No
        // request is sent to Twitter.
        clearCredential();
        clearProfile();
        clearTokens();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public boolean isLoginSupported() {
        return true;
    }

    @Override
    public void withdraw(final Activity activity, AuthProvider.WithdrawCallback callback) {
        Logger.d(TAG, "withdraw()");
        // Does the same local clearing as logout; nothing is revoked on the server.
        clearCredential();
        clearProfile();
        clearTokens();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + (data == null ? "null" : data.toString()) + ")");
        // A null callback means no login is in progress or it has already finished, so late
        // results are dropped.
        if (this.loginCallback == null) {
            Logger.v(TAG, "login callback is null. do not proceed further sign-in process.");
            return;
        }
        // Results for other request codes belong to other components and are ignored.
        if (requestCode != TwitterConstants.REQUEST_CODE) {
            return;
        }
        // Missing data is treated as a cancel with a null intent, not as an error.
        if (data == null) {
            Logger.d(TAG, "onActivityResult() - Received intent data is null.");
            finishWithIntent(null);
            return;
        }
        if (resultCode == TwitterConstants.RESULT_SUCCESS) {
            // In PIN mode this reads the code the user was shown; otherwise it reads the OAuth
            // verifier. Either one is then exchanged for access tokens.
            String oAuthVerifier = this.usingPinCode ? data.getStringExtra(TwitterConstants.EXTRA_PIN_CODE) : data.getStringExtra(TwitterConstants.EXTRA_OAUTH_VERIFIER);
            Logger.d(TAG, "Successfully received twitter oAuthVerifier(" + oAuthVerifier + ")");
            // The callback stays set here. retrieveAccessToken completes the login later through
            // finishWithError.
            retrieveAccessToken(oAuthVerifier);
            return;
        }
        if (resultCode == TwitterConstants.RESULT_CANCELED) {
            finishWithIntent(data);
            return;
        }
        // Any code other than success, cancel or error is reported internally and then handled
        // like a cancel. For example, 0, which Android returns when an activity ends without
        // setting a result, lands here. A failure while reporting is ignored.
        if (resultCode != TwitterConstants.RESULT_ERROR) {
            try {
                GamebaseInternalReportKt.reportInternal("AuthTwitter.onActivityResult", "Not defined resultCode : " + resultCode, null, new JSONObject().put("intent", data.toString()));
            } catch (Exception unused) {
            }
            finishWithIntent(data);
            return;
        }
        // The text of the error extra becomes the cause. loginUrl, when present, is attached to
        // the error as an extra.
        GamebaseException loginError = GamebaseError.newError("com.pridalio.android.gamebase.auth.twitter.AuthTwitter", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, GamebaseException.from(data.getStringExtra("error")));
        if (data.hasExtra("loginUrl")) {
            loginError.putExtra("loginUrl", data.getStringExtra("loginUrl"));
        }
        finishWithError(loginError);
    }

    /**
     * Posts to the UI thread because it is called from retrieveRequestToken's worker thread. The
     * result comes back to onActivityResult under REQUEST_CODE.
     */
    public void startTwitterActivity(final Activity activity, final String oAuthToken, final boolean usePinCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, TwitterActivity.class);
                intent.putExtra("oAuthToken", oAuthToken);
                intent.putExtra(TwitterConstants.EXTRA_IS_DEBUG_MODE, isDebugMode);
                intent.putExtra(TwitterConstants.EXTRA_SHOULD_CLEAR_SESSION, shouldClearSession);
                // The literal keys used here have the same text as the matching EXTRA_ constants
                // in TwitterConstants.
                intent.putExtra("twitterLoginUrl", TwitterConstants.AUTHENTICATE_URL);
                intent.putExtra("isUsingPinCode", usePinCode);
                activity.startActivityForResult(intent, TwitterConstants.REQUEST_CODE);
            }
        });
    }

    /**
     * ProviderInstaller.installIfNeededAsync has to be called on the main thread, which is why
     * this posts to the main looper. Its listener is also called there.
     */
    private void installProviderAsync(final Context context, final ProviderInstallCallback providerInstallCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
                    @Override
                    public void onProviderInstalled() {
                        providerInstallCallback.onInstallResult(true);
                    }

                    @Override
                    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                        Logger.w(TAG, "[installLastestProviderInstaller] onProviderInstallFailed");
                        Logger.w(TAG, "i: " + errorCode);
                        Logger.w(TAG, String.valueOf(recoveryIntent));
                        // The failure is only logged before being passed on; AuthManager continues
                        // the login either way.
                        providerInstallCallback.onInstallResult(false);
                    }
                });
            }
        });
    }

    /**
     * Runs the exchange on a worker thread because signpost makes blocking HTTP calls.
     */
    public void retrieveAccessToken(final String oAuthVerifier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GamebaseException gamebaseException = null;
                String token = null;
                String tokenSecret = null;
                try {
                    // Uses the request token that retrieveRequestToken left in oAuthConsumer.
                    // Afterwards the consumer holds the access token pair.
                    oAuthProvider.retrieveAccessToken(oAuthConsumer, oAuthVerifier);
                    token = oAuthConsumer.getToken();
                    tokenSecret = oAuthConsumer.getTokenSecret();
                    // screen_name and user_id come from the access-token response and are only
                    // logged.
                    String screenName = oAuthProvider.getResponseParameters().getFirst("screen_name");
                    String userId = oAuthProvider.getResponseParameters().getFirst("user_id");
                    Logger.d(TwitterAuthProvider.TAG, "twitter retrieveAccessToken success.");
                    Logger.d(TwitterAuthProvider.TAG, "twitter obtainingUserInfo success. (screenName: " + screenName + ", userId: " + userId);
                    // The outer fields are set before verification so the credential built later
                    // holds the new pair. finishWithError clears them again if verification fails.
                    accessToken = token;
                    accessTokenSecret = tokenSecret;
                } catch (Exception e) {
                    gamebaseException = GamebaseError.newError("com.pridalio.android.gamebase.auth.twitter.AuthTwitter", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, e);
                } finally {
                    if (gamebaseException != null) {
                        finishWithError(gamebaseException);
                    } else {
                        // Success is reported only after verify_credentials returns a profile.
                        // Passing null to finishWithError means success.
                        new CredentialsVerifier(token, tokenSecret).verifyCredentials(new VerifyCallback() {
                            @Override
                            public void onSuccess(String verifiedAccessToken) {
                                finishWithError(null);
                            }

                            @Override
                            public void onFailure(GamebaseException error) {
                                finishWithError(error);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Starts a new authorization. It gets a request token on a worker thread, then either opens
     * TwitterActivity or ends the login with an error.
     */
    public void retrieveRequestToken(final Activity activity, final boolean usePinCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GamebaseException gamebaseException = null;
                String oAuthToken = null;
                try {
                    // With usePinCode true the callback is oob, so Twitter shows a PIN instead of
                    // redirecting. Otherwise it redirects to CALLBACK_URL.
                    String callbackUrl = usePinCode ? "oob" : TwitterConstants.CALLBACK_URL;
                    String authUrl = oAuthProvider.retrieveRequestToken(oAuthConsumer, callbackUrl);
                    // The request token stays in oAuthConsumer for retrieveAccessToken; only the
                    // token string is sent to the activity.
                    oAuthToken = oAuthConsumer.getToken();
                    Logger.v(TwitterAuthProvider.TAG, "twitter retrieveRequestToken success. (oAuthToken: " + oAuthToken + ", authUrl: " + authUrl);
                } catch (Exception e) {
                    gamebaseException = GamebaseError.newError("com.pridalio.android.gamebase.auth.twitter.AuthTwitter", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, e);
                    e.printStackTrace();
                } finally {
                    if (gamebaseException != null) {
                        finishWithError(gamebaseException);
                    } else {
                        startTwitterActivity(activity, oAuthToken, usePinCode);
                    }
                }
            }
        }).start();
    }

    /**
     * A null argument means success. The credential is built on the calling thread, but the
     * callback runs on the main thread. Clearing loginCallback there keeps later calls from
     * reporting a second time.
     */
    void finishWithError(final GamebaseException gamebaseException) {
        if (this.loginCallback == null) {
            Logger.w(TAG, "Twitter login callback is null.");
            return;
        }
        // Keeps a credential already set by verification; otherwise it builds one from the current
        // token fields.
        if (this.credential == null) {
            this.credential = new AuthProviderCredential(this.providerName, this.accessToken, this.accessTokenSecret);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (gamebaseException == null) {
                    loginCallback.onSuccess(credential, profile);
                    loginCallback = null;
                } else {
                    // On failure the stored tokens are removed as well, so the next login starts a
                    // new authorization instead of checking them again.
                    clearTokens();
                    clearCredential();
                    clearProfile();
                    loginCallback.onFail(gamebaseException);
                    loginCallback = null;
                }
            }
        });
    }

    /**
     * Unlike the error path, this calls back on the caller's thread and leaves the stored tokens
     * in place.
     */
    private void finishWithIntent(Intent intent) {
        clearCredential();
        clearProfile();
        if (this.loginCallback == null) {
            Logger.w(TAG, "Twitter login callback is null.");
        } else {
            loginCallback.onCancel(intent);
            this.loginCallback = null;
        }
    }

    @Override
    public GamebaseException getInitError() {
        return this.initError;
    }

    /**
     * additionalInfo takes priority over extraParams, and PIN mode is the default. For example,
     * additionalInfo without the key and extraParams holding isUsingPinCode=false gives false,
     * while both maps null gives true. A non-Boolean value throws ClassCastException.
     */
    public boolean isUsingPinCode(final AuthProviderConfiguration authProviderConfiguration) {
        Map<String, Object> configurationInfo = authProviderConfiguration.getAdditionalInfo();
        Map<String, Object> extra = authProviderConfiguration.getExtraParams();
        boolean extraValue = (extra == null || extra.get("isUsingPinCode") == null) ? true : ((Boolean) extra.get("isUsingPinCode")).booleanValue();
        return (configurationInfo == null || configurationInfo.get("isUsingPinCode") == null) ? extraValue : ((Boolean) configurationInfo.get("isUsingPinCode")).booleanValue();
    }
}
