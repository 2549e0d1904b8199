package com.pridalio.android.gamebase.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.auth.activity.LoginIntentKeys
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.base.GamebaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The member login screen as a host starts it with the LoginIntentKeys extras. */
@RunWith(RobolectricTestRunner::class)
class MemberWebViewLoginActivityTest {
    private val loginUrl = "https://member.example.test/login"
    private val callbackUrl = "https://game.example.test/member/callback"

    private fun open(url: String? = loginUrl): Pair<Activity, WebView> {
        val intent = Intent()
            .putExtra(LoginIntentKeys.TITLE_KEY, "Member")
            .putExtra(LoginIntentKeys.TITLE_BG_COLOR_KEY, "#FFFFFF")
            .putExtra(LoginIntentKeys.TITLE_TEXT_COLOR_KEY, "#000000")
            .putExtra(LoginIntentKeys.URL_KEY, url)
            .putExtra(LoginIntentKeys.SERVICE_CALLBACK_URL_KEY, callbackUrl)
        val activity = Robolectric.buildActivity(MemberWebViewLoginActivity::class.java, intent).setup().get()
        return Pair(activity, activity.findViewById<WebView>(R.id.webview)!!)
    }

    private fun client(webView: WebView): WebViewClient = shadowOf(webView).webViewClient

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
        assertEquals(Activity.RESULT_FIRST_USER, resultCode)
        assertEquals(code, GamebaseException.from(data!!.getStringExtra(LoginIntentKeys.ERROR_JSON_STRING_KEY))!!.code)
        assertEquals(loginUrl, data.getStringExtra(LoginIntentKeys.LOGIN_URL_KEY))
    }

    @Test
    fun theServiceCallbackFinishesOkWithItsSessionTokenAndCode() {
        val (activity, webView) = open()
        assertEquals(loginUrl, shadowOf(webView).lastLoadedUrl)
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, request("https://member.example.test/next")))
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, request("$callbackUrl?session=s1&token=t1&code=c1")))
        val (resultCode, data) = result(activity)
        assertEquals(Activity.RESULT_OK, resultCode)
        assertEquals("s1", data!!.getStringExtra(LoginIntentKeys.AUTH_SESSION_KEY))
        assertEquals("t1", data.getStringExtra(LoginIntentKeys.ACCESS_TOKEN_KEY))
        assertEquals("c1", data.getStringExtra(LoginIntentKeys.AUTH_CODE_KEY))
    }

    @Test
    fun noSessionNorTokenAFailedLoginPageOrNoUrlFinishWithTheError() {
        val (activity, webView) = open()
        client(webView).shouldOverrideUrlLoading(webView, request("$callbackUrl?code=c1"))
        assertError(activity, -1, loginUrl)

        val (failed, failedView) = open()
        val lookup = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no host"
        }
        client(failedView).onReceivedError(failedView, request("https://cdn.example.test/style.css"), lookup)
        assertFalse(failed.isFinishing) // a failing part of the page is only logged
        client(failedView).onReceivedError(failedView, request(loginUrl), lookup)
        assertError(failed, WebViewClient.ERROR_HOST_LOOKUP, loginUrl)

        assertError(open(url = null).first, -1, null)
    }

    @Test
    fun backAndCloseCancelWithTheLoginUrl() {
        val back = open().first
        back.onBackPressed()
        val close = open().first
        close.findViewById<View>(R.id.close_button)!!.performClick()
        for (activity in listOf(back, close)) {
            val (resultCode, data) = result(activity)
            assertEquals(Activity.RESULT_CANCELED, resultCode)
            assertEquals(loginUrl, data!!.getStringExtra(LoginIntentKeys.LOGIN_URL_KEY))
        }
    }
}
