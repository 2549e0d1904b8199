// In the core's package: ServerPushEventManager, where a ServerPushEvent registers, is package-private there.
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.event.GamebaseEventHandler
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.internal.listeners.ServerPushDataListener
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.serverpush.ServerPushEvent
import com.pridalio.android.gamebase.serverpush.ServerPushEventMessage
import com.pridalio.android.logger.LoggerManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ServerPushTest {
    /**
     * Each test gets fresh lists; the handler and the event only append what they receive.
     */
    private val messages = mutableListOf<GamebaseEventMessage>()
    private val handler = GamebaseEventHandler { messages += it }
    private val events = mutableListOf<ServerPushEventMessage>()
    private val event = ServerPushEvent { events += it }

    @After
    fun removeListeners() {
        // The handler and event managers are shared across tests, so this test's collectors are
        // removed again; otherwise later pushes would keep landing in them.
        GamebaseEventHandlerManager.removeHandler(handler)
        ServerPushEventManager.getInstance().unregisterEvent(event)
    }

    /** The game's screen in front, then the start (late, as an engine's scripts do it), with the handler and the event registered. */
    private fun startInFront(): ActivityController<Activity> {
        // The game's activity is created and set up before start(), so the SDK starts with a
        // screen already in front.
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        start()
        GamebaseEventHandlerManager.addHandler(handler)
        ServerPushEventManager.getInstance().registerEvent(event)
        return game
    }

    private fun push(type: String, key: String) {
        // Each push carries its key both as pushKey and as extras.reason, which is how messagesOf
        // and eventsOf find this test's messages among others.
        server.push(JSONObject().put("pushKey", key).put("pushType", type).put("extras", JSONObject().put("reason", key)))
    }

    // What this test's push brought (a push of another test may be held back until the app comes back).
    private fun messagesOf(key: String) = messages.filter { key in it.data }
    /**
     * An event's data can be null; orEmpty turns that into a string no key matches.
     */
    private fun eventsOf(key: String) = events.filter { key in it.data.orEmpty() }

    @Test
    fun aKickoutReachesTheHandlersAndTheEventsButNotARemovedHandler() {
        val removed = mutableListOf<GamebaseEventMessage>()
        val removedHandler = GamebaseEventHandler { removed += it }
        GamebaseEventHandlerManager.addHandler(removedHandler)
        startInFront()
        // This handler was registered during the start but removed before the push, so it must
        // hear nothing.
        GamebaseEventHandlerManager.removeHandler(removedHandler)

        push("kickout", "push-kickout")
        idleUntil { messagesOf("push-kickout").isNotEmpty() && eventsOf("push-kickout").isNotEmpty() }
        assertEquals("serverPushKickout", messagesOf("push-kickout").single().category)
        // The message data is JSON whose extras field, read as a string, is parsed again to reach
        // reason.
        val extras = JSONObject(JSONObject(messagesOf("push-kickout").single().data).getString("extras"))
        assertEquals("push-kickout", extras.getString("reason"))
        assertEquals("kickout", eventsOf("push-kickout").single().type)
        // The event's data holds the extras themselves, so reason sits at its top level.
        assertEquals("push-kickout", JSONObject(eventsOf("push-kickout").single().data).getString("reason"))
        assertTrue(removed.isEmpty())
    }

    @Test
    fun aHandlerThatRemovesItselfOnReceiveKeepsTheEventFromNoOtherHandler() {
        // A handler that removes itself while the handlers are being called.
        GamebaseEventHandlerManager.addHandler(object : GamebaseEventHandler {
            override fun onReceive(message: GamebaseEventMessage) = GamebaseEventHandlerManager.removeHandler(this)
        })
        startInFront()
        push("kickout", "push-self-removed")
        // The test's own handler, added after the self-removing one, still gets the push.
        idleUntil { messagesOf("push-self-removed").isNotEmpty() }
    }

    @Test
    fun aPushInTheBackgroundIsDeliveredWhenTheAppComesBackEvenAfterALateInitialize() {
        val game = startInFront()
        // Pausing and stopping the only activity puts the app in the background.
        game.pause().stop()

        val heard = mutableListOf<ServerPushData>()
        val listener = object : ServerPushDataListener {
            override fun onReceive(serverPushData: ServerPushData) { heard += serverPushData }
        }
        // A raw-data listener on the manager hears the push even in the background, which shows
        // the push arrived before the wait below.
        ServerPushEventManager.getInstance().addListener(listener)
        push("kickout", "push-held")
        idleUntil { heard.isNotEmpty() }
        ServerPushEventManager.getInstance().removeListener(listener)
        // Time enough for a delivery that was not held back.
        val end = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > end }
        // After half a second neither the handler nor the event has it: the delivery is held back
        // while in the background.
        assertTrue(messagesOf("push-held").isEmpty() && eventsOf("push-held").isEmpty())

        // Bringing the activity back releases the held push to both.
        game.start()
        idleUntil { messagesOf("push-held").isNotEmpty() && eventsOf("push-held").isNotEmpty() }
    }

    @Test
    fun aTransferKickoutReachesTheInternalReport() {
        start()
        push("transferKickout", "push-transfer")
        // Each safe call yields null while the report's logger or a matching record is missing, so
        // idleUntil keeps retrying.
        fun reported() = LoggerManager.getInstance().getLogger("internal-report-app-key")?.sink?.records
            ?.lastOrNull { it.userFields["txtGBServerPushData"].toString().contains("push-transfer") }
        idleUntil { reported() != null }
        // The message doubles as the assertion text, so a failure shows the code that was logged
        // instead.
        assertTrue(reported()!!.logMessage, reported()!!.logMessage.endsWith("SERVERPUSH_TRANSFER_KICKOUT"))
    }
}
