/*
 * Runs the member web-view login screen end to end. open() makes the core's login start the screen
 * for a result, builds that screen from the started intent, and returns it with its web view.
 * Tests then call the web view's client directly with requests or errors and read the result the
 * screen finishes with. They hand that result back to the core through Gamebase.onActivityResult
 * with the saved request code and check what the login callback gives.
 */
package com.pridalio.android.gamebase.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.auth.activity.LoginIntentKeys
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The member login screen as the core's login starts it from a configuration's login page, and its result. */
@RunWith(RobolectricTestRunner::class)
class MemberWebViewLoginActivityTest {
    private val loginUrl = "https://member.example.test/login"
    private val callbackUrl = "https://game.example.test/member/callback"
    /**
     * Set once per test by open(); later open() calls in the same test reuse it, so the core is
     * started only once.
     */
    private lateinit var host: Activity
    /**
     * Set by each open() from the started activity, so loginResult answers the latest login.
     */
    private var requestCode = 0
    /**
     * Written by the core's login callback. open() clears it so that loginResult waits for the new
     * answer.
     */
    private var login: Pair<AuthToken?, GamebaseException?>? = null

    /** The core's login on the login page; gives the screen it started and its web view. */
    private fun open(url: String = loginUrl): Pair<Activity, WebView> {
        if (!::host.isInitialized) host = start().first
        login = null
        val page = mapOf(
            LoginIntentKeys.TITLE_KEY to "Member", LoginIntentKeys.TITLE_BG_COLOR_KEY to "#FFFFFF", LoginIntentKeys.TITLE_TEXT_COLOR_KEY to "#000000",
            LoginIntentKeys.URL_KEY to url, LoginIntentKeys.SERVICE_CALLBACK_URL_KEY to callbackUrl
        )
        // The page map rides in additionalInfo. With provider "member" the core does not answer at
        // once; it starts MemberWebViewLoginActivity for a result on host.
        GamebaseCore.getInstance().login(host, AuthProviderConfiguration("member", "member-client", additionalInfo = page)) { token, error -> login = Pair(token, error) }
        val started = shadowOf(host).nextStartedActivityForResult
        requestCode = started.requestCode
        assertEquals(MemberWebViewLoginActivity::class.java.name, started.intent.component!!.className)
        // Robolectric does not launch the started intent itself, so the test builds the screen
        // from it.
        val activity = Robolectric.buildActivity(MemberWebViewLoginActivity::class.java, started.intent).setup().get()
        return Pair(activity, activity.findViewById<WebView>(R.id.webview)!!)
    }

    /** The screen's result handed back to the core, and what its login then gives. */
    private fun loginResult(resultCode: Int, data: Intent?): Pair<AuthToken?, GamebaseException?> {
        // The request code must be the one the core used, or the result would not reach this
        // login.
        Gamebase.onActivityResult(requestCode, resultCode, data)
        idleUntil { login != null }
        return login!!
    }

    private fun client(webView: WebView): WebViewClient = shadowOf(webView).webViewClient

    /**
     * A main-frame GET with no headers, which is all the client's URL checks read.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The screen's result, once the loading indicator's posted work has run. */
    private fun result(activity: Activity): Pair<Int, Intent?> {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        return Pair(shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    private fun assertError(activity: Activity, code: Int, loginUrl: String?) {
        val (resultCode, data) = result(activity)
        // Errors come back as RESULT_FIRST_USER with the exception as JSON plus the login URL. The
        // core then fails the login with the same code.
        assertEquals(Activity.RESULT_FIRST_USER, resultCode)
        assertEquals(code, GamebaseException.from(data!!.getStringExtra(LoginIntentKeys.ERROR_JSON_STRING_KEY))!!.code)
        assertEquals(loginUrl, data.getStringExtra(LoginIntentKeys.LOGIN_URL_KEY))
        assertEquals(code, loginResult(resultCode, data).second!!.code)
    }

    @Test
    fun theServiceCallbackLogsInWithItsSessionTokenAndCode() {
        val (activity, webView) = open()
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        // A URL other than the service callback returns false, so the web view loads it itself.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, request("https://member.example.test/next")))
        // Registered before the callback, so the server accepts t1 when the core logs in with it.
        server.addIdPAccount("member", "t1", "member-1")
        // The callback URL is intercepted (true), and its session, token and code become extras of
        // the result.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, request("$callbackUrl?session=s1&token=t1&code=c1")))
        val (resultCode, data) = result(activity)
        assertEquals(Activity.RESULT_OK, resultCode)
        assertEquals("s1", data!!.getStringExtra(LoginIntentKeys.AUTH_SESSION_KEY))
        assertEquals("t1", data.getStringExtra(LoginIntentKeys.ACCESS_TOKEN_KEY))
        assertEquals("c1", data.getStringExtra(LoginIntentKeys.AUTH_CODE_KEY))
        val (token, error) = loginResult(resultCode, data)
        assertNull(error)
        assertEquals(token!!.userId, Gamebase.getUserID())
    }

    @Test
    fun theCallbacksCredentialsArePassedWholeAndKeptOutOfTheLog() {
        val (activity, webView) = open()
        ShadowLog.clear()
        // The token value is percent-encoded in the query.
        client(webView).shouldOverrideUrlLoading(webView, request("$callbackUrl?session=one-time-s1&token=dG9rZW4%3D&code=auth-c1"))
        // The extra holds the value decoded, not as it stood in the URL.
        assertEquals("dG9rZW4=", result(activity).second!!.getStringExtra(LoginIntentKeys.ACCESS_TOKEN_KEY))
        // None of the three values, including the token's common prefix in either form, may appear
        // in any log message.
        assertFalse(ShadowLog.getLogs().any { log -> listOf("one-time-s1", "dG9rZW4", "auth-c1").any { it in log.msg } })
    }

    @Test
    fun aCallbackWithoutAQueryOrWithAPairLackingEqualsFinishesWithTheError() {
        // A callback with no query and one whose only pair lacks "=" are both intercepted and end
        // in error -1.
        for (callback in listOf(callbackUrl, "$callbackUrl?session")) {
            val (activity, webView) = open()
            assertTrue(client(webView).shouldOverrideUrlLoading(webView, request(callback)))
            assertError(activity, -1, loginUrl)
        }
    }

    @Test
    fun noSessionNorTokenAFailedLoginPageOrNoUrlFinishWithTheError() {
        val (activity, webView) = open()
        // A code alone is not enough: without a session or token the screen fails with -1.
        client(webView).shouldOverrideUrlLoading(webView, request("$callbackUrl?code=c1"))
        assertError(activity, -1, loginUrl)

        val (failed, failedView) = open()
        val lookup = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no host"
        }
        // An error for a resource other than the login page is only logged.
        client(failedView).onReceivedError(failedView, request("https://cdn.example.test/style.css"), lookup)
        assertFalse(failed.isFinishing) // a failing part of the page is only logged
        // An error for the login URL itself finishes the screen with the web view's own error
        // code.
        client(failedView).onReceivedError(failedView, request(loginUrl), lookup)
        assertError(failed, WebViewClient.ERROR_HOST_LOOKUP, loginUrl)

        // An empty URL fails with -1 and returns the empty URL as the login URL.
        assertError(open(url = "").first, -1, "")
    }

    @Test
    fun backAndCloseCancelWithTheLoginUrl() {
        // Back and the close button each cancel the same way.
        for (cancel in listOf<(Activity) -> Unit>({ it.onBackPressed() }, { it.findViewById<View>(R.id.close_button)!!.performClick() })) {
            val activity = open().first
            cancel(activity)
            val (resultCode, data) = result(activity)
            assertEquals(Activity.RESULT_CANCELED, resultCode)
            assertEquals(loginUrl, data!!.getStringExtra(LoginIntentKeys.LOGIN_URL_KEY))
            // The core turns RESULT_CANCELED into USER_CANCELED.
            assertEquals(GamebaseError.USER_CANCELED, loginResult(resultCode, data).second!!.code)
        }
    }

    @Test
    fun theLoadingOverlayLeavesOnceThePageFinishes() {
        val (activity, webView) = open()
        shadowOf(Looper.getMainLooper()).idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // Two children: the screen's own view plus the loading overlay on top of it.
        assertEquals(2, content.childCount)
        // Finishing the login page removes the overlay once the posted work runs.
        client(webView).onPageFinished(webView, loginUrl)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, content.childCount)
        activity.onBackPressed() // hides again
        val (resultCode, data) = result(activity)
        // Handing the cancel back to the core ends its pending login, so its callback runs.
        loginResult(resultCode, data)
    }
}
