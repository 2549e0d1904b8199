package com.pridalio.android.gamebase.internal.listeners

import com.pridalio.android.gamebase.serverpush.ServerPushData

/**
 * Told of each message the server pushes.
 */
interface ServerPushDataListener {
    /**
     * Gets the whole push, not the resolved type-and-extras message.
     */
    fun onReceive(serverPushData: ServerPushData)
}
