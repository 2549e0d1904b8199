package com.pridalio.android.gamebase.tracking.listener

/**
 * Told when analytics drops its stored data, e.g. when another user logs in.
 */
interface AnalyticsErrorListener : AnalyticsListener {
    /**
     * The message says why the data was dropped; it is never null.
     */
    fun onError(errorMessage: String)
}
