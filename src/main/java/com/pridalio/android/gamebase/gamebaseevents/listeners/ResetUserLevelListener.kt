package com.pridalio.android.gamebase.gamebaseevents.listeners

/**
 * Told when the stored user level is reset, with a message that says why.
 */
interface ResetUserLevelListener {
    /**
     * The message may be null, so check it before showing it.
     */
    fun onResetUserLevel(message: String?)
}
