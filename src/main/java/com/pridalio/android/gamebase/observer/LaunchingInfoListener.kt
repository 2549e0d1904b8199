package com.pridalio.android.gamebase.observer

import com.pridalio.android.gamebase.launching.data.LaunchingInfo

/**
 * Told each time the launching info is received.
 */
abstract class LaunchingInfoListener {
    /**
     * May run many times; compare with the last info to find changes.
     */
    abstract fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo)
}
