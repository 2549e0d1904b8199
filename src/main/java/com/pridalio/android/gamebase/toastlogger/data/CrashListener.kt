package com.pridalio.android.gamebase.toastlogger.data

/**
 * Gives the user fields a crash record carries; read each time a crash is recorded.
 */
interface CrashListener {
    /**
     * Return the values current at the crash; a cached map goes stale.
     */
    val userFields: Map<String, Any>
}
