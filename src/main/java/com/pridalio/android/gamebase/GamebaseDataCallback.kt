package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Result of a call that carries data: a null exception means success; the data may be null on
 * failure.
 */
fun interface GamebaseDataCallback<T> {
    /**
     * Test exception first; data alone does not tell success from failure.
     */
    fun onCallback(data: T?, exception: GamebaseException?)
}
