/*
 * Handles the check of stored tokens during login. Success ends the login as successful, and
 * failure starts a new authorization with the same activity and PIN mode.
 */
package com.pridalio.android.gamebase.auth.twitter;

import com.pridalio.android.gamebase.base.GamebaseException;

class VerifyCallbackHandler implements TwitterAuthProvider.VerifyCallback {
    final AuthManager authManager;

    VerifyCallbackHandler(final AuthManager authManager) {
        this.authManager = authManager;
    }

    @Override
    public void onSuccess(String accessToken) {
        this.authManager.twitterAuthProvider.finishWithError(null);
    }

    @Override
    public void onFailure(GamebaseException gamebaseException) {
        TwitterAuthProvider twitterAuthProvider = this.authManager.twitterAuthProvider;
        // The error is dropped, and the user is asked to sign in again through a fresh request
        // token.
        twitterAuthProvider.retrieveRequestToken(this.authManager.activity, twitterAuthProvider.usingPinCode);
    }
}
