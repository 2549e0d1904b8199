package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.event.data.GamebaseEventMessage

/**
 * Receives the events that Gamebase delivers through GamebaseEventHandlerManager, on the main
 * thread.
 */
fun interface GamebaseEventHandler {
    /**
     * Runs on the main thread, so long work here delays the UI.
     */
    fun onReceive(message: GamebaseEventMessage)
}
