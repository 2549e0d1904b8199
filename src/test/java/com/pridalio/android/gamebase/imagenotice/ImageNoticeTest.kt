/*
 * Tests image notices. notices() puts a page list in the game server's app data; request() asks
 * GamebaseCore.imageNotice for it, collecting close callbacks in closes and click events in
 * events. host() builds the ActivityLauncher the SDK starts over the game's activity, and
 * shownPage() builds each ImageNoticeActivity that launcher starts for result. tap() feeds a URL
 * to the page's WebViewClient and, if the page finishes, hands its result back to the launcher.
 * The calls go in that order: shownPage reads launcher, and tap reads the pageIntent shownPage
 * set.
 */
package com.pridalio.android.gamebase.imagenotice

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.webkit.WebView
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.activity.ActivityLauncher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageNoticeTest {
    /**
     * Each close callback's argument in order; null is a normal close, an exception an error.
     */
    private val closes = mutableListOf<GamebaseException?>()
    /**
     * The decoded click scheme of each custom click, as given to the event callback.
     */
    private val events = mutableListOf<String?>()
    private lateinit var launcher: ActivityLauncher
    private lateinit var pageIntent: Intent

    private fun notices(vararg pages: JSONObject) {
        server.appData.put("imageNotices", JSONObject().put("domain", "https://notice.example.test/")
            .put("footerHeight", 40).put("pageList", JSONArray(pages.toList())))
    }

    // A page whose click is the game's own (URL-encoded) scheme.
    private fun page(id: Long) =
        JSONObject().put("imageNoticeId", id).put("path", "page$id.html").put("clickType", "custom")
            .put("clickScheme", "game%3A%2F%2Fshop%3Fitem%3D$id").put("imageInfo", JSONObject().put("width", 600).put("height", 400))

    /**
     * A null configuration keeps the defaults; each request adds one entry to closes when its
     * notices end.
     */
    private fun request(activity: Activity, configuration: ImageNoticeConfiguration? = null) {
        GamebaseCore.getInstance().imageNotice!!.requestImageNoticeInfo(activity, configuration,
            GamebaseCallback { closes += it }, GamebaseDataCallback { uri, _ -> events += uri })
    }

    /** Starts the host the notice asked for over the game's activity, once the server has answered. */
    private fun host(activity: Activity) {
        var started: Intent? = null
        // Robolectric keeps one list of started activities for all: the pages' starts are in it too.
        idleUntil {
            // nextStartedActivity removes each intent it returns, so any other starts are dropped
            // while the launcher is searched for.
            started = generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == ActivityLauncher::class.java.name }
            started != null
        }
        // setup() creates the launcher, which then starts the first page for result.
        launcher = Robolectric.buildActivity(ActivityLauncher::class.java, started).setup().get()
    }

    /** Starts the page the host asked for; its web view loads it (starts to, unless told not to). */
    private fun shownPage(loads: Boolean = true): ImageNoticeActivity {
        // The launcher's next start for result is the page it wants shown now.
        pageIntent = shadowOf(launcher).nextStartedActivityForResult.intent
        val page = Robolectric.buildActivity(ImageNoticeActivity::class.java, pageIntent).setup().get()
        // Firing the page-load callbacks counts as the page loading; without them the configured
        // timeout can close the notices.
        if (loads) shadowOf(web(page)).performSuccessfulPageLoadClientCallbacks()
        return page
    }

    private fun web(page: ImageNoticeActivity): WebView = page.findViewById<WebView>(R.id.view_image_notice_webview)!!

    private fun loaded(page: ImageNoticeActivity) = shadowOf(web(page)).lastLoadedUrl

    /** Taps a link on the page; a page that finished hands its result back to the host. */
    private fun tap(page: ImageNoticeActivity, url: String) {
        web(page).webViewClient.shouldOverrideUrlLoading(web(page), url)
        // The launcher moves to the next page or finishes in its onActivityResult, so a finished
        // page's result is delivered to it here.
        if (page.isFinishing) shadowOf(launcher).receiveResult(pageIntent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    @Test
    fun theNoticesShowPageAfterPageAndCloseOnce() {
        val (activity, _) = start()
        login("idp-notice")
        notices(page(11), page(12))
        request(activity)
        host(activity)

        val first = shownPage()
        assertEquals("https://notice.example.test/page11.html", loaded(first))
        tap(first, "gamebase://dismiss")
        // Dismissing the first of two pages doesn't close the notices: the launcher shows the
        // second.
        assertTrue(closes.isEmpty())

        val second = shownPage()
        assertEquals("https://notice.example.test/page12.html", loaded(second))
        tap(second, "gamebase://dismiss")
        // Dismissing the last page closes once, with null, and ends the launcher.
        assertEquals(listOf<GamebaseException?>(null), closes)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun neverShowTodaySkipsThatPageNextTime() {
        val (activity, _) = start()
        notices(page(21), page(22))
        request(activity)
        host(activity)
        // Never-show-today ends page 21; the next request leaves it out and starts at page 22.
        tap(shownPage(), "gamebase://imagenotice?action=nevershowtoday")
        tap(shownPage(), "gamebase://dismiss")

        request(activity)
        host(activity)
        assertEquals("https://notice.example.test/page22.html", loaded(shownPage()))
    }

    @Test
    fun aCustomClickReachesTheEventCallbackAndClosesOnlyWhenAutoCloseIsSet() {
        val (activity, _) = start()
        notices(page(31))
        request(activity)
        host(activity)
        val page = shownPage()
        tap(page, "gamebase://imagenotice?action=click")
        assertEquals(listOf("game://shop?item=31"), events)
        assertFalse(page.isFinishing)
        assertTrue(closes.isEmpty())

        // closeImageNotice from the game ends the shown page and reports a normal close.
        GamebaseCore.getInstance().imageNotice!!.closeImageNotice(activity)
        assertTrue(page.isFinishing)
        assertEquals(listOf<GamebaseException?>(null), closes)

        // With auto close set, the same click reports its event and also ends the notices: two
        // events, two closes.
        request(activity, ImageNoticeConfiguration.newBuilder().setAutoCloseByCustomScheme(true).build())
        host(activity)
        val autoClosing = shownPage()
        tap(autoClosing, "gamebase://imagenotice?action=click")
        assertEquals(2, events.size)
        assertTrue(autoClosing.isFinishing)
        assertEquals(2, closes.size)
    }

    @Test
    fun noPagesCloseAtOnceAndErrorsReachTheCloseCallback() {
        val (activity, _) = start()
        // An empty page list closes at once with null and starts no activity.
        notices()
        request(activity)
        idleUntil { closes.isNotEmpty() }
        assertNull(closes.single())
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // Without imageNotices the server answers 404, which reaches the close callback as the
        // error code.
        server.appData.remove("imageNotices")
        request(activity)
        idleUntil { closes.size == 2 }
        assertEquals(404, closes[1]!!.code)

        // A page that doesn't start loading within the configured time closes the notices with 6901, over the configured colour.
        notices(page(41))
        request(activity, ImageNoticeConfiguration.newBuilder().setBackgroundColor(0x40FF0000).setTimeoutMs(100).build())
        host(activity)
        // The configured colour is set on the launcher's window, alpha included.
        assertEquals(0x40FF0000, (shadowOf(launcher.window).backgroundDrawable as ColorDrawable).color)
        shownPage(loads = false)
        idleUntil(2000) { closes.size == 3 }
        assertEquals(6901, closes[2]!!.code)
    }

    @Test
    fun aClickOnAnotherSchemeStartsItOnlyAsABrowsableIntent() {
        val (activity, _) = start()
        // An openUrl page whose click leads to a market scheme.
        notices(page(51).put("clickType", "openUrl").put("clickScheme", "market://details?id=com.example.game"))
        request(activity)
        host(activity)
        val page = shownPage()
        tap(page, "gamebase://imagenotice?action=click")
        // The shared list of started activities may hold other starts first, so it is searched for
        // the market address.
        val started = generateSequence { shadowOf(page).nextStartedActivity }.first { it.dataString == "market://details?id=com.example.game" }
        // With the BROWSABLE category only apps that accept links from a browser can handle the
        // intent.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun aPageRotatedBeforeItStartsLoadingKeepsOneTimeout() {
        val (activity, _) = start()
        notices(page(61))
        request(activity, ImageNoticeConfiguration.newBuilder().setTimeoutMs(1000).build())
        host(activity)
        val page = shownPage(loads = false)
        // A configuration change before loading must not leave a second timer: after onPageStarted
        // and 1500 ms, past the 1000 ms timeout, no close may arrive.
        page.onConfigurationChanged(page.resources.configuration)
        web(page).webViewClient.onPageStarted(web(page), loaded(page), null)
        // Real time passes so any timer's delay elapses, then idling the main looper runs whatever
        // was posted.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(closes.isEmpty())
    }
}
