// In the package of GamebaseWebSocketManager, to listen on the package-private ServerPushEventManager.
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.internal.listeners.ServerPushDataListener
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.websocket.WebSocketRequest
import com.pridalio.android.gamebase.websocket.WebSocketResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebSocketTest {
    private val manager get() = GamebaseWebSocketManager.getInstance()

    /** Sends the request through the manager and returns every answer its callback gets. */
    private fun send(productId: String, apiId: String, maxRetry: Int = 3): Pair<WebSocketRequest, List<Pair<WebSocketResponse?, GamebaseException?>>> {
        val request = WebSocketRequest(productId, apiId, "v1.3.0", "test-app", null, maxRetry)
        // A CopyOnWriteArrayList is used because callbacks may arrive on another thread while the
        // test thread reads the list. Keeping every answer lets the tests check that a callback
        // fired exactly once.
        val answers = CopyOnWriteArrayList<Pair<WebSocketResponse?, GamebaseException?>>()
        // The callback's first argument is ignored; each call appends one response and error pair.
        manager.request(request) { _, response, error -> answers.add(response to error) }
        return request to answers
    }

    @Test
    fun anAnsweredRequestReachesItsCallbackOnceWithTheBody() {
        // start is given a JSON object with a csUrl, and the getLaunching answer must carry that
        // same csUrl back in its body.
        start(JSONObject().put("csUrl", "https://cs.example.test/"))
        val (_, answers) = send("launching", "getLaunching")
        // An unknown API id on a known product must come back as a failed response, not as an
        // error. That response's toException then gives code 404.
        val (_, refused) = send("launching", "noSuchApi")
        idleUntil { answers.isNotEmpty() && refused.isNotEmpty() }
        // The sleep after both answers have arrived gives a duplicate callback time to show up, so
        // the size checks below would catch it.
        Thread.sleep(300)

        assertEquals(1, answers.size)
        val (response, error) = answers[0]
        assertNull(error)
        assertTrue(response!!.isSuccess)
        assertEquals("https://cs.example.test/", JSONObject(response.bodyJson()).getString("csUrl"))

        assertEquals(1, refused.size)
        assertFalse(refused[0].first!!.isSuccess)
        assertEquals(404, refused[0].first!!.toException("domain", "noSuchApi").code)
    }

    @Test
    fun aRequestNeverAnsweredEndsInError101OnceAfterTenSeconds() {
        start()
        // The handler returns null, so the server never replies to this API and only the timeout
        // can end the request.
        server.register("test", "neverAnswered") { null }
        val started = System.currentTimeMillis()
        val (_, unanswered) = send("test", "neverAnswered")
        // This request is sent after the unanswered one and must still be answered without error,
        // so one pending request must not hold up others.
        val (_, answered) = send("launching", "getLaunching")
        // The wait allows up to 15000 ms, beyond the expected ten seconds. The check below allows
        // 500 ms of slack under ten seconds.
        idleUntil(15000) { unanswered.isNotEmpty() }
        val waited = System.currentTimeMillis() - started
        Thread.sleep(500)

        assertTrue("answered after $waited ms", waited >= 9500)
        assertEquals(1, unanswered.size)
        assertNull(unanswered[0].first)
        assertEquals(101, unanswered[0].second!!.code)
        assertEquals(1, answered.size)
        assertNull(answered[0].second)
    }

    @Test
    fun aSendWhileDisconnectedIsRetriedThenFails() {
        start()
        // The test waits until isConnected is false, so that the request below is sent while
        // disconnected.
        manager.disconnect()
        idleUntil { !manager.isConnected }
        val started = System.currentTimeMillis()
        // With maxRetry 2, the request must reach a retryCount of 2 and then fail once with code
        // 110. The 1000..9000 ms window requires a delay between attempts, but an end well before
        // the ten-second timeout of the previous test.
        val (request, answers) = send("launching", "getLaunching", maxRetry = 2)
        idleUntil { answers.isNotEmpty() }
        val waited = System.currentTimeMillis() - started
        Thread.sleep(300)

        assertEquals(1, answers.size)
        assertNull(answers[0].first)
        assertEquals(110, answers[0].second!!.code)
        assertEquals(2, request.retryCount)
        assertTrue("failed after $waited ms", waited in 1000..9000)
    }

    @Test
    fun aPushedMessageReachesServerPushEventManager() {
        start()
        val pushes = CopyOnWriteArrayList<ServerPushData>()
        val listener = object : ServerPushDataListener {
            override fun onReceive(serverPushData: ServerPushData) { pushes.add(serverPushData) }
        }
        ServerPushEventManager.getInstance().addListener(listener)
        // The listener is removed in finally so it doesn't stay on the shared manager if an
        // assertion fails.
        try {
            val extras = JSONObject().put("message", "bye")
            // The pushType must come through as the data's type, and the extras object as its
            // rawExtras.
            server.push(JSONObject().put("pushKey", "key-1").put("pushType", "kickout").put("extras", extras))
            idleUntil { pushes.isNotEmpty() }
            assertEquals("kickout", pushes[0].type)
            assertEquals("bye", JSONObject(pushes[0].rawExtras).getString("message"))
        } finally {
            ServerPushEventManager.getInstance().removeListener(listener)
        }
    }
}
