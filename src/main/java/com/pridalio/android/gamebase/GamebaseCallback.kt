package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Result of a call that carries no data: a null exception means success.
 */
fun interface GamebaseCallback {
    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun onCallback(exception: GamebaseException?)
}
