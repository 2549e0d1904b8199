package com.pridalio.android.gamebase.auth.twitter;

import com.pridalio.android.gamebase.base.GamebaseException;

class VerifyCallbackHandler implements TwitterAuthProvider.VerifyCallback {
    final LoginStarter loginStarter;

    VerifyCallbackHandler(final LoginStarter loginStarter) {
        this.loginStarter = loginStarter;
    }

    @Override
    public void onSuccess(String accessToken) {
        // Success is reported through finishWithError(null).
        this.loginStarter.twitterAuthProvider.finishWithError(null);
    }

    @Override
    public void onFailure(GamebaseException gamebaseException) {
        TwitterAuthProvider twitterAuthProvider = this.loginStarter.twitterAuthProvider;
        // A stored token that fails verification does not fail the login. A new request-token flow
        // starts instead.
        twitterAuthProvider.retrieveRequestToken(this.loginStarter.activity, twitterAuthProvider.usingPinCode);
    }
}
