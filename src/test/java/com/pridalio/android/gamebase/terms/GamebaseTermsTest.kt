package com.pridalio.android.gamebase.terms

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.logOut
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent
import com.pridalio.android.gamebase.terms.listener.TermsUpdateListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class GamebaseTermsTest {
    /**
     * Read on each use instead of kept, since a test can call start() more than once.
     */
    private val terms get() = GamebaseCore.getInstance().terms!!
    private val withTermsView = JSONObject().put("termsUrl", "https://terms.example.test/").put("showTermsFlag", true)

    @Test
    fun anUpdateBeforeLoginIsKeptAndSentWhenTheUserLogsIn() {
        start()
        logOut()
        val payload = JSONObject().put("contents", JSONArray().put(JSONObject().put("termsContentSeq", 31).put("agreed", true)))
        // The non-null initial value lets assertNull prove the callback ran synchronously with
        // success.
        var error: GamebaseException? = GamebaseException("not called", -1)
        terms.updateTerms(3, "3.0", payload, GamebaseCallback { error = it })
        assertNull(error)
        // With no user logged in, the payload is stored encrypted in preferences under
        // terms_update_payload.
        assertEquals(payload.toString(), PreferencesUtil.getEncryptedString("terms_update_payload", null))

        val userId = login("idp-terms-late").userId
        idleUntil { server.getUser(userId).has("terms") }
        // The server gets the stored payload with termsSeq 3 added.
        assertEquals(JSONObject(payload.toString()).put("termsSeq", 3).toString(), server.getUser(userId).getJSONObject("terms").toString())
        // The stored payload is cleared once it has been sent.
        idleUntil { PreferencesUtil.getEncryptedString("terms_update_payload", null) == null }
    }

    @Test
    fun aRestoredUpdateThatFailsIsDroppedAndNotSentAtTheNextLogin() {
        start()
        val earlier = login("idp-terms-earlier")
        // The second login replaces the first, so the current session is idp-terms-now's.
        login("idp-terms-now")
        val payload = JSONObject().put("contents", JSONArray().put(JSONObject().put("termsContentSeq", 41).put("agreed", true)))
        // A GamebaseTerms built with a payload already present (seq 41, version 4.1), as if it had
        // been restored from storage.
        val restored = GamebaseTerms(GamebaseCore.getInstance().webSocketManager, 41, "4.1", payload.toString())
        var dropped: GamebaseException? = null
        restored.addListener(object : TermsUpdateListener {
            // The listener keeps the exception the failed update was dropped with.
            override fun onTermsUpdate(termsSeq: Int, termsVersion: String, payload: JSONObject, gbException: GamebaseException) { dropped = gbException }
        })
        // Sent for the earlier user with the current user's session: the server refuses it.
        restored.onAuthTokenUpdate(earlier, "google", null)
        idleUntil { dropped != null }

        val next = login("idp-terms-next")
        // The same restored object sees the next login; the payload must be gone by now.
        restored.onAuthTokenUpdate(next, "google", null)
        val end = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > end }
        // After waiting half a second, the new user still has no terms on the server.
        assertFalse(server.getUser(next.userId).has("terms"))
    }

    @Test
    fun updateTermsContentsSendsTheContentsQueryTermsGivesThemBackAndASecondCallWhileOneRunsGets6924() {
        start()
        login("idp-terms-contents")
        val contents = listOf(GamebaseTermsContent(11, true), GamebaseTermsContent(12, false))
        var first: GamebaseException? = GamebaseException("not called", -1)
        var second: GamebaseException? = null
        // The first call is still in flight when the second call is made.
        terms.updateTermsContents(5, "5.0", contents) { first = it }
        terms.updateTermsContents(5, "5.0", contents) { second = it }
        // The second call is refused at once with 6924, so its callback runs before this line.
        assertEquals(6924, second!!.code)
        idleUntil { first == null }

        val (result, error) = await<GamebaseQueryTermsResult?> { terms.queryTerms(it) }
        assertNull(error)
        // queryTerms returns the seq and the contents exactly as they were sent.
        assertEquals(GamebaseQueryTermsResult(5, contents), result)
    }

    @Test
    fun theTermsCloseRedirectSendsTheUpdateAnswersAgreePushAndClosesTheView() {
        val (activity, _) = start(withTermsView)
        val userId = login("idp-terms-view").userId
        var answer: Pair<GamebaseDataContainer?, GamebaseException?>? = null
        // idleUntil waits until the popup's web view exists and has its client.
        terms.showTermsView(activity) { data, e -> answer = Pair(data, e) }
        idleUntil { popupShown(activity) }

        val queryTerms = JSONObject().put("contents", JSONArray().put(JSONObject().put("termsContentSeq", 21).put("agreed", true)))
        // A close redirect carrying agreepush, showtermsflag, termsseq 9, termsversion 9.1 and the
        // query-terms JSON, URL-encoded.
        redirect(activity, "gamebase://termsclose?agreepush=true&showtermsflag=false&termsseq=9&termsversion=9.1" +
                "&queryterms=" + URLEncoder.encode(queryTerms.toString(), "utf-8"))
        // Waits for both the callback and the view being marked closed.
        idleUntil { answer != null && !terms.webViewShown.get() }
        // Only agreePush reaches the answer, as the string "true".
        assertEquals("{\"agreePush\":\"true\"}", answer!!.first!!.data)
        assertFalse(popupShown(activity))
        // The server stored the decoded query-terms contents with termsSeq 9; put also changes
        // queryTerms itself before the compare.
        assertEquals(queryTerms.put("termsSeq", 9).toString(), server.getUser(userId).getJSONObject("terms").toString())
    }

    @Test
    fun showTermsViewAnswersAtOnceWithTheFlagOffAndFailsWith2001WithoutAUrlAnd6925WhileShown() {
        val (activity, _) = start(JSONObject().put("termsUrl", "https://terms.example.test/"))
        // With the flag off, show answers at once with empty data.
        assertEquals("{}", show(activity).first!!.data)

        start(JSONObject().put("showTermsFlag", true))
        // The flag on without a terms URL gives 2001.
        assertEquals(2001, show(activity).second!!.code)

        val (shownOn, _) = start(withTermsView)
        terms.showTermsView(shownOn, null)
        idleUntil { popupShown(shownOn) }
        // A second show while the popup is open gives 6925.
        assertEquals(6925, show(shownOn).second!!.code)
        Gamebase.WebView.closeWebView(shownOn)
        // Closing through the public web view API also clears webViewShown.
        idleUntil { !terms.webViewShown.get() && !popupShown(shownOn) }
    }

    private fun show(activity: Activity): Pair<GamebaseDataContainer?, GamebaseException?> {
        var answer: Pair<GamebaseDataContainer?, GamebaseException?>? = null
        terms.showTermsView(activity) { data, e -> answer = Pair(data, e) }
        // The answer is read without waiting, so this helper works only for callbacks that run
        // synchronously; otherwise !! throws.
        return answer!!
    }

    private fun popupShown(activity: Activity) =
        activity.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).webViewClient } != null

    /** The page of the popup web view going to url, as the web view tells its client. */
    private fun redirect(activity: Activity, url: String) {
        val webView = activity.findViewById<WebView>(R.id.webview)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }
}
