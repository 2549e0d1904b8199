package com.pridalio.android.gamebase.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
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

@RunWith(RobolectricTestRunner::class)
class GamebaseWebViewTest {
    private val closed = mutableListOf<GamebaseException?>()
    private val onClose = GamebaseCallback { closed.add(it) }

    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Opens the browser-style view from the host and builds the screen it started; gives the screen and request code. */
    private fun openBrowser(host: Activity, url: String, schemes: List<String>? = null, onScheme: GamebaseDataCallback<String>? = null): Pair<GamebaseWebViewActivity, Int> {
        Gamebase.WebView.showWebView(host, url, null, onClose, schemes, onScheme)
        idle()
        val started = shadowOf(host).nextStartedActivityForResult
        return Pair(Robolectric.buildActivity(GamebaseWebViewActivity::class.java, started.intent).setup().get(), started.requestCode)
    }

    /** Hands the finished screen's result to Gamebase, as the host activity's onActivityResult does. */
    private fun deliverResult(screen: Activity, requestCode: Int) {
        idle()
        assertTrue(screen.isFinishing)
        Gamebase.onActivityResult(requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    private fun openPopup(host: Activity, url: String) {
        Gamebase.WebView.showWebView(host, url, GamebaseWebViewConfiguration.newBuilder().setStyle(1).build(), onClose, null, null)
        idle()
    }

    /** The URL as the page navigates to it: the web view's client decides. */
    private fun navigate(view: WebView, url: String): Boolean =
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        })

    @Test
    fun browserStartsTheScreenWithTheUrlAndClosingItReportsNull() {
        val host = host()
        val (screen, requestCode) = openBrowser(host, "https://example.test/page")

        assertEquals(GamebaseWebViewActivity::class.java.name, screen.intent.component!!.className)
        assertEquals("https://example.test/page", shadowOf(screen.view<WebView>(R.id.webview)).lastLoadedUrl)
        screen.view<View>(R.id.close_button).performClick()
        deliverResult(screen, requestCode)
        assertEquals(listOf<GamebaseException?>(null), closed)
    }

    @Test
    fun popupShowsOverTheActivityAndItsCloseButtonDismissesItThroughTheCallback() {
        val host = host()
        openPopup(host, "https://example.test/popup")

        val webView = host.view<WebView>(R.id.webview)
        assertEquals("https://example.test/popup", shadowOf(webView).lastLoadedUrl)
        host.view<View>(R.id.close_button).performClick()
        idle()
        assertNull(host.findViewById<View>(R.id.layout_webview_popup))
        assertEquals(listOf<GamebaseException?>(null), closed)
        assertFalse(host.isFinishing)
    }

    @Test
    fun aScreenClosedWithoutOkReports31AndAReplacedOneReports7999() {
        val host = host()
        val (cancelled, cancelledCode) = openBrowser(host, "https://example.test/cancelled")
        cancelled.finish()
        deliverResult(cancelled, cancelledCode)
        assertEquals(listOf(31), closed.map { it!!.code })

        closed.clear()
        val (first, firstCode) = openBrowser(host, "https://example.test/first")
        assertTrue(closed.isEmpty())
        val (second, secondCode) = openBrowser(host, "https://example.test/second")
        assertEquals(listOf(7999), closed.map { it!!.code })

        // The replaced screen's own result comes later and is not the open one's.
        closed.clear()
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
        val (screen, requestCode) = openBrowser(host, "https://example.test/page", listOf("MyGame"),
            GamebaseDataCallback { url, _ -> schemeEvents.add(url) })
        val webView = screen.view<WebView>(R.id.webview)

        navigate(webView, "mygame://reward?id=1")
        navigate(webView, "https://example.test/other")
        assertEquals(listOf<String?>("mygame://reward?id=1"), schemeEvents)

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

        assertTrue(navigate(host.view(R.id.webview), "gamebase://dismiss"))
        idle()
        assertNull(host.findViewById<View>(R.id.layout_webview_popup))
        assertEquals(listOf<GamebaseException?>(null), closed)
    }
}
