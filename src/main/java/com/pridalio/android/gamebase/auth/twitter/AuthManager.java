/*
 * Resumes a login once the security provider install attempt ends, choosing between checking the
 * stored tokens and starting a new request-token flow.
 */
package com.pridalio.android.gamebase.auth.twitter;

import android.app.Activity;

class AuthManager implements TwitterAuthProvider.ProviderInstallCallback {
    final TwitterAuthProvider twitterAuthProvider;
    final Activity activity;

    AuthManager(final TwitterAuthProvider twitterAuthProvider, final Activity activity) {
        this.twitterAuthProvider = twitterAuthProvider;
        this.activity = activity;
    }

    @Override
    public void onInstallResult(boolean isSuccess) {
        // This runs whether or not the install succeeded. A stored token is checked first, and
        // VerifyCallbackHandler falls back to the request-token flow if that check fails.
        if (twitterAuthProvider.accessToken != null) {
            twitterAuthProvider.new CredentialsVerifier(twitterAuthProvider.accessToken, twitterAuthProvider.accessTokenSecret).verifyCredentials(new VerifyCallbackHandler(this));
        } else {
            twitterAuthProvider.retrieveRequestToken(this.activity, twitterAuthProvider.usingPinCode);
        }
    }
}
