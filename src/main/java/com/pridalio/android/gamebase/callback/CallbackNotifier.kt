/*
 * Null-safe extension functions that let callers report results to optional callbacks without
 * checking for null first; when the receiver is null, each call does nothing.
 */
package com.pridalio.android.gamebase.callback

import android.content.Intent
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile

private val debug = false

/**
 * Data and exception are passed through unchanged, so success and failure go through the same
 * call.
 */
fun <T> GamebaseDataCallback<T>?.notifyDataCallback(data: T?, gbException: GamebaseException?) {
    this?.onCallback(data, gbException)
}

fun GamebaseCallback?.notifyCallback(gbException: GamebaseException?) {
    this?.onCallback(gbException)
}

fun AuthProvider.LoginCallback?.notifyAuthSuccess(credential: AuthProviderCredential?, profile: AuthProviderProfile?) {
    this?.onSuccess(credential, profile)
}

/**
 * The intent is delivered through onCancel, so it reaches the listener's cancel handler rather
 * than a separate one.
 */
fun AuthProvider.LoginCallback?.notifyAuthIntent(data: Intent?) {
    this?.onCancel(data)
}

fun AuthProvider.LoginCallback?.notifyAuthError(gbException: GamebaseException?) {
    this?.onFail(gbException)
}
