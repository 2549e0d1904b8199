package com.pridalio.android.gamebase.internal.listeners

/**
 * Told of a change of the system info, such as the store code.
 */
interface SystemInfoListener {
    /**
     * Data is a store-code result: a change or a refused change.
     */
    fun <T> onSystemInfoChanged(data: T)
}
