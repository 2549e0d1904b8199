/*
 * Tests the two ways Gamebase.WebView.showWebView presents a page. The browser style starts a
 * separate GamebaseWebViewActivity for a result; the popup (style 1) is added to the host
 * activity's own view tree. Robolectric does not launch started activities, so openBrowser builds
 * the screen from the intent the host started. deliverResult then passes that screen's result to
 * Gamebase.onActivityResult, as a real host would. Every close callback is recorded in closed:
 * null for a normal close, an error code otherwise. navigate feeds URLs to the web view's client
 * as page navigations, to check scheme handling.
 */
package com.pridalio.android.gamebase.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseWebViewActivity
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class GamebaseWebViewTest {
    /**
     * Holds each close callback's argument, in arrival order, across every opening within one
     * test.
     */
    private val closed = mutableListOf<GamebaseException?>()
    private val onClose = GamebaseCallback { closed.add(it) }

    /**
     * Fails at once if the id is missing from the activity's view tree, instead of failing later
     * on a null.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    /**
     * Runs everything queued on the main looper, so that work queued by showWebView or by a click
     * has run before the checks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Opens the browser-style view from the host and builds the screen it started; gives the screen and request code. */
    private fun openBrowser(host: Activity, url: String, schemes: List<String>? = null, onScheme: GamebaseDataCallback<String>? = null,
                            configuration: GamebaseWebViewConfiguration? = null): Pair<GamebaseWebViewActivity, Int> {
        Gamebase.WebView.showWebView(host, url, configuration, onClose, schemes, onScheme)
        idle()
        // The request code is kept so onActivityResult can match the screen's result to this
        // particular opening.
        val started = shadowOf(host).nextStartedActivityForResult
        return Pair(Robolectric.buildActivity(GamebaseWebViewActivity::class.java, started.intent).setup().get(), started.requestCode)
    }

    /** Hands the finished screen's result to Gamebase, as the host activity's onActivityResult does. */
    private fun deliverResult(screen: Activity, requestCode: Int) {
        idle()
        // The screen must already be finishing, so that its result code and intent are set before
        // they are handed over.
        assertTrue(screen.isFinishing)
        Gamebase.onActivityResult(requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun openPopup(host: Activity, url: String, builder: GamebaseWebViewConfiguration.Builder = GamebaseWebViewConfiguration.newBuilder()) {
        // Style 1 selects the popup and overrides any style already in the builder. No schemes or
        // scheme callback are given.
        Gamebase.WebView.showWebView(host, url, builder.setStyle(1).build(), onClose, null, null)
        idle()
    }

    /** The URL as the page navigates to it: the web view's client decides. */
    private fun navigate(view: WebView, url: String): Boolean =
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            // A fixed main-frame GET with a gesture and no headers, so only the URL varies. The
            // client returns true when it handles the URL itself instead of letting the web view
            // load it.
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })

    @Test
    fun browserStartsTheScreenWithTheUrlAndOptionsAndClosingItReportsNull() {
        val host = host()
        // Every option is set so each can be checked on the built screen. The back and close
        // buttons are given each other's images, so the check below shows the configured resources
        // are used, not the defaults.
        val (screen, requestCode) = openBrowser(host, "https://example.test/page", configuration = GamebaseWebViewConfiguration.newBuilder()
            .setTitleText("Notices").setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).setNavigationBarColor(0xFF112233.toInt())
            .setNavigationBarHeight(60).setBackButtonVisible(false).setBackButtonImageResource(R.drawable.gamebase_webview_browser_close_button)
            .setCloseButtonImageResource(R.drawable.gamebase_webview_browser_back_button).build())

        assertEquals(GamebaseWebViewActivity::class.java.name, screen.intent.component!!.className)
        val webView = screen.view<WebView>(R.id.webview)
        assertEquals("https://example.test/page", shadowOf(webView).lastLoadedUrl)
        // The page can go back, yet the back button must stay INVISIBLE because the configuration
        // hides it.
        shadowOf(webView).setCanGoBack(true)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        val bar = screen.view<View>(R.id.navigation_bar)
        // The bar height is given in dp, scaled by display density and truncated: for example, 60
        // at a density of 1.5 gives 90 px.
        assertEquals(listOf("Notices", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 0xFF112233.toInt(), (60 * screen.resources.displayMetrics.density).toInt(), View.INVISIBLE),
            listOf(screen.view<TextView>(R.id.title_view).text.toString(), screen.requestedOrientation, (bar.background as ColorDrawable).color, bar.layoutParams.height,
                screen.view<View>(R.id.back_button).visibility))
        assertEquals(listOf(R.drawable.gamebase_webview_browser_close_button, R.drawable.gamebase_webview_browser_back_button),
            listOf(R.id.back_button_image, R.id.close_button_image).map { shadowOf(screen.view<ImageView>(it).drawable).createdFromResId })
        // Clicking close finishes the screen with a result that Gamebase reports as null.
        screen.view<View>(R.id.close_button).performClick()
        deliverResult(screen, requestCode)
        assertEquals(listOf<GamebaseException?>(null), closed)
    }

    @Test
    fun popupShowsOverTheActivityAndItsCloseButtonDismissesItThroughTheCallback() {
        val host = host()
        openPopup(host, "https://example.test/popup", GamebaseWebViewConfiguration.newBuilder().setPopupWidthRatio(0.5f).setPopupHeightRatio(0.25f))

        val webView = host.view<WebView>(R.id.webview)
        assertEquals("https://example.test/popup", shadowOf(webView).lastLoadedUrl)
        val box = host.view<View>(R.id.layout_webview_popup)
        val parent = box.parent as View
        // The popup box is sized from its parent and rounded: for example, a 480 by 800 parent
        // gives 240 by 200.
        assertEquals(listOf((parent.width * 0.5f).roundToInt(), (parent.height * 0.25f).roundToInt()), listOf(box.layoutParams.width, box.layoutParams.height))
        host.view<View>(R.id.close_button).performClick()
        idle()
        // After the close click, the popup layout must be gone from the host's views while the
        // host itself keeps running.
        assertNull(host.findViewById<View>(R.id.layout_webview_popup))
        assertEquals(listOf<GamebaseException?>(null), closed)
        assertFalse(host.isFinishing)
    }

    @Test
    fun thePopupLoadsNoInsecureContentIntoASecurePage() {
        val host = host()
        openPopup(host, "https://example.test/popup")
        // An https page in the popup must never load http subresources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, host.view<WebView>(R.id.webview).settings.mixedContentMode)
    }

    @Test
    fun aScreenClosedWithoutOkReports31AndAReplacedOneReports7999() {
        val host = host()
        val (cancelled, cancelledCode) = openBrowser(host, "https://example.test/cancelled")
        // finish() without the close button sets no result, so the default cancelled result is
        // delivered and Gamebase reports code 31.
        cancelled.finish()
        deliverResult(cancelled, cancelledCode)
        assertEquals(listOf(31), closed.map { it!!.code })

        closed.clear()
        val (first, firstCode) = openBrowser(host, "https://example.test/first")
        assertTrue(closed.isEmpty())
        // Opening a second screen while the first is still open reports 7999 for the first right
        // away, before any result arrives.
        val (second, secondCode) = openBrowser(host, "https://example.test/second")
        assertEquals(listOf(7999), closed.map { it!!.code })

        // The replaced screen's own result comes later and is not the open one's.
        closed.clear()
        // The first screen's late result is ignored because another screen is now the open one.
        // The second screen stays open until it is finished, then reports 31.
        deliverResult(first, firstCode)
        assertTrue(closed.isEmpty())
        assertFalse(second.isFinishing)
        second.finish()
        deliverResult(second, secondCode)
        assertEquals(listOf(31), closed.map { it!!.code })
    }

    @Test
    fun inTheBrowserScreenUserSchemesReachTheCallbackAndGamebaseUrlsAreHandled() {
        val host = host()
        val schemeEvents = mutableListOf<String?>()
        // The scheme is registered as "MyGame" while the URL uses "mygame", so the match must
        // ignore case. The https navigation matches nothing and adds no event.
        val (screen, requestCode) = openBrowser(host, "https://example.test/page", listOf("MyGame"),
            GamebaseDataCallback { url, _ -> schemeEvents.add(url) })
        val webView = screen.view<WebView>(R.id.webview)

        navigate(webView, "mygame://reward?id=1")
        navigate(webView, "https://example.test/other")
        assertEquals(listOf<String?>("mygame://reward?id=1"), schemeEvents)

        // The link is percent-encoded in the query. The client handles it by starting an
        // ACTION_VIEW intent whose data is the decoded link.
        assertTrue(navigate(webView, "gamebase://openbrowser?link=https%3A%2F%2Fexample.test%2Fa%3Fb%3Dc"))
        val browser: Intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.test/a?b=c", browser.dataString)

        assertTrue(navigate(webView, "gamebase://dismiss"))
        deliverResult(screen, requestCode)
        assertEquals(listOf<GamebaseException?>(null), closed)
    }

    @Test
    fun inThePopupGamebaseDismissClosesIt() {
        val host = host()
        openPopup(host, "https://example.test/popup")

        // In the popup, the same dismiss URL removes the popup and reports null, with no activity
        // result involved.
        assertTrue(navigate(host.view(R.id.webview), "gamebase://dismiss"))
        idle()
        assertNull(host.findViewById<View>(R.id.layout_webview_popup))
        assertEquals(listOf<GamebaseException?>(null), closed)
    }
}
