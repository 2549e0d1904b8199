/*
 * Tests the contact feature of GamebaseCore: requestContactURL2 builds the customer-service URL
 * from the launching csUrl, a ticket the game server issues, the user and the device, and
 * openContact shows such a URL in a web view activity. Tests read the server's record of issued
 * tickets to match the one in the URL. While one web view is shown, another openContact fails with
 * 6913; the shown one ends when its result comes back through Gamebase.onActivityResult, which the
 * tests follow through the webViewShown flag.
 */
package com.pridalio.android.gamebase.contact

import android.app.Activity
import android.net.Uri
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.webview.WebViewParams
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamebaseContactTest {
    /**
     * A getter, so each use reads the contact of the core as it is then, also after a second
     * start() in the same test.
     */
    private val contact get() = GamebaseCore.getInstance().contact!!

    @Test
    fun theUrlOfALoggedInUserCarriesTheDeviceParametersATicketAndTheEncodedUserName() {
        start()
        val userId = login("idp-contact").userId
        // The user name has a space and an ampersand to show it is encoded into the query and
        // decoded back intact; "faq/" is appended to csUrl and the map becomes the extraData JSON.
        val configuration = ContactConfiguration("Kim & Lee", "faq/", mapOf("level" to "3"))
        val (url, error) = await<String> { contact.requestContactURL2(configuration, it) }
        assertNull(error)

        // csUrl, then the path, then the query; the message shows the whole URL when it fails.
        assertTrue(url, url!!.startsWith("https://cs.example.test/faq/?"))
        val query = Uri.parse(url)
        assertEquals("Kim & Lee", query.getQueryParameter("userName"))
        // The first ticket the server recorded for this user, issued for openContact, must be the
        // one the URL carries.
        val ticket = server.getUser(userId).getJSONArray("tickets").getJSONObject(0)
        assertEquals("openContact", ticket.getString("purpose"))
        assertEquals(ticket.getString("ticket"), query.getQueryParameter("ticket"))
        assertEquals("openContact", query.getQueryParameter("purpose"))
        assertEquals(userId, query.getQueryParameter("userId"))
        assertEquals("1.0.0", query.getQueryParameter("clientVersion"))
        assertEquals("{\"level\":\"3\"}", query.getQueryParameter("extraData"))
        // Device values depend on the host, so only their presence is checked.
        listOf("sdkVersion", "deviceModel", "osVersion", "osCode").forEach {
            assertTrue(it, !query.getQueryParameter(it).isNullOrEmpty())
        }
    }

    @Test
    fun withoutACsUrlTheRequestFailsWith6911AndWithARefusedTicketWith6912() {
        // A start without the csUrl that the default start provides; the request fails with 6911.
        start(JSONObject())
        login("idp-contact-no-url")
        assertEquals(6911, await<String> { contact.requestContactURL2(ContactConfiguration("Kim"), it) }.second!!.code)

        start()
        val userId = login("idp-contact-refused").userId
        // The server refuses this user's ticket; its HTTP status 403 becomes the cause of the 6912
        // error.
        server.getUser(userId).put("ticketRefused", true)
        val (url, error) = await<String> { contact.requestContactURL2(ContactConfiguration(), it) }
        assertNull(url)
        assertEquals(6912, error!!.code)
        assertEquals(403, (error.cause as GamebaseException).code)
    }

    @Test
    fun openContactShowsTheUrlAndASecondOneWhileItIsShownFailsWith6913() {
        val (activity, _) = start()
        login("idp-contact-open")
        // Starts as a non-null marker so the last wait can tell that the close callback has run
        // with null.
        var closed: GamebaseException? = GamebaseException("not closed", -1)
        contact.openContact(activity, ContactConfiguration()) { closed = it }
        val started = idleUntilStarted(activity)
        assertTrue(WebViewParams(started.intent).getUrl().startsWith("https://cs.example.test/?"))

        var second: GamebaseException? = null
        // A second open while the first web view is still shown.
        contact.openContact(activity, ContactConfiguration()) { second = it }
        idleUntil { second != null }
        assertEquals(6913, second!!.code)

        // Returning the web view's result ends the first open: its callback gets null and the flag
        // is cleared.
        Gamebase.onActivityResult(started.requestCode, Activity.RESULT_OK, null)
        idleUntil { closed == null && !contact.webViewShown.get() }
    }

    @Test
    fun twoOpenContactCallsInARowShowOneWebViewAndRefuseTheOtherWith6913() {
        val (activity, _) = start()
        login("idp-contact-twice")
        val closed = CopyOnWriteArrayList<GamebaseException?>()
        // Both calls are made before the looper runs, so only one of them can take the web view.
        repeat(2) { contact.openContact(activity, ContactConfiguration()) { closed += it } }
        val started = idleUntilStarted(activity)
        idleUntil { closed.isNotEmpty() }
        // Exactly one callback has arrived while the view is still shown, and it is the refusal.
        assertEquals(6913, closed.single()!!.code)

        Gamebase.onActivityResult(started.requestCode, Activity.RESULT_OK, null)
        idleUntil { closed.size == 2 && !contact.webViewShown.get() }
    }

    private fun idleUntilStarted(activity: Activity) = shadowOf(activity).let { shadow ->
        idleUntil { shadow.peekNextStartedActivityForResult() != null }
        shadow.nextStartedActivityForResult
    }
}
