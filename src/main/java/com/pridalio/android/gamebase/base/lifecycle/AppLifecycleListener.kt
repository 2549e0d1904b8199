package com.pridalio.android.gamebase.base.lifecycle

/**
 * Told when the app as a whole moves to the foreground or to the background.
 */
interface AppLifecycleListener {
    /**
     * This is called on app-wide changes, not on each switch between activities.
     */
    fun onEnterForeground()

    fun onEnterBackground()
}
