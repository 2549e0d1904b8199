package com.pridalio.android.gamebase.event

import com.pridalio.android.gamebase.base.util.CoroutineLauncher
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gamebase Event Received Handler Manager
 *
 * You can manage the handler that will handle all the events that Gamebase delivers.
 */
object GamebaseEventHandlerManager {

    /**
     * Copy-on-write, so a handler may be added or removed, even by itself in onReceive, while an
     * event is delivered.
     */
    private val handlers: CopyOnWriteArrayList<GamebaseEventHandler> = CopyOnWriteArrayList()

    /**
     * Deletes a specific handler from the list.
     *
     * @param handler receiver object registered to receive Gamebase Event
     */
    @JvmStatic
    fun removeHandler(handler: GamebaseEventHandler) {
        // Removes only the first matching entry if the same handler was added twice.
        handlers.remove(handler)
    }

    /**
     * Adds a handler to handle events delivered by Gamebase.
     *
     * @param handler receiver object registered to receive Gamebase Event
     */
    @JvmStatic
    fun addHandler(handler: GamebaseEventHandler) {
        // Duplicates are allowed, so a handler added twice receives each event twice.
        handlers.add(handler)
    }

    /**
     * Deletes all the registered handlers.
     */
    @JvmStatic
    fun clearHandlers() {
        // Passing the list to its own removeAll empties it.
        handlers.removeAll(handlers)
    }

    /**
     * Forwards the event to all registered handlers.
     * Each handler is called on the main thread, one after another.
     * @param message the event message delivered by Gamebase
     */
    @JvmStatic
    @JvmName("notifyAllHandlers")
    internal fun notifyAllHandlers(message: GamebaseEventMessage) {
        // Returns at once; handlers run later inside the coroutine, in registration order.
        CoroutineLauncher.launchNamed("GamebaseEventHandlerManager.notify") {
            handlers.forEach {
                // Each handler switches to the main thread in turn, so a slow handler delays the
                // ones after it.
                withContext(Dispatchers.Main) {
                    it.onReceive(message)
                }
            }
        }
    }
}
