package com.pridalio.android.gamebase.internal.listeners

/**
 * Told of the outcome of GamebaseCore.initialize.
 */
interface CoreDataInitializeListener {
    /**
     * Receives a GamebaseCoreDataInitializeResult; T lets the caller name that type.
     */
    fun <T> onCoreDataInitialized(data: T)
}
