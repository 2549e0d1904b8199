/*
 * Runs the Twitter login end to end under Robolectric, against the local OAuth server held in the
 * companion's twitter. login() starts GamebaseCore's provider login and points the provider's
 * endpoints and URL signing at that server. startedTwitterActivity() waits for the activity the
 * provider launches, and userAt() plays the user at the authenticate page. twitterActivity()
 * builds TwitterActivity from the captured intent and drives its WebViewClient. The activity's
 * result goes back through Gamebase.onActivityResult, and awaitResult() idles until the login
 * callback has stored its pair in result; each test calls start() first so a core and game server
 * exist before login().
 */
package com.pridalio.android.gamebase.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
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
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.twitter.TwitterActivity
import com.pridalio.android.gamebase.auth.twitter.TwitterAuthProvider
import com.pridalio.android.gamebase.auth.twitter.TwitterConstants
import com.pridalio.android.gamebase.auth.twitter.standin.TwitterOAuthStandIn
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration
import oauth.signpost.basic.DefaultOAuthConsumer
import oauth.signpost.basic.DefaultOAuthProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Twitter login through the start's provider login, on the Twitter OAuth stand-in. */
@RunWith(RobolectricTestRunner::class)
class TwitterLoginTest {
    /**
     * The host activity from start(); the started activities and the provider login all go through
     * it and its shadow.
     */
    private lateinit var activity: Activity
    /**
     * Set only by the login callback, as a token and error pair; awaitResult and
     * startedTwitterActivity poll it.
     */
    private var result: Pair<AuthToken?, GamebaseException?>? = null

    /** The start's provider login; the provider it made is pointed at the stand-in before it runs. */
    private fun login(usingPinCode: Boolean?, secret: String = SECRET): TwitterAuthProvider {
        // Cleared first so a result left by an earlier login in the same test can't end the next
        // wait early.
        result = null
        // A null usingPinCode leaves additionalInfo null, so the provider picks its own mode; true
        // or false is passed under the isUsingPinCode key.
        val configuration = AuthProviderConfiguration("twitter", KEY, secret, additionalInfo = usingPinCode?.let { mapOf("isUsingPinCode" to it) })
        GamebaseCore.getInstance().login(activity, configuration) { token, error -> result = Pair(token, error) }
        // The cast assumes the core keeps the TwitterAuthProvider it built for this "twitter"
        // configuration as authProvider.
        val provider = GamebaseCore.getInstance().authProvider as TwitterAuthProvider
        // Request-token, access-token and authenticate calls all go to the local server, so the
        // tokens it issues on one step are the ones it checks on the next.
        provider.oAuthProvider = DefaultOAuthProvider("${twitter.url}/oauth/request_token", "${twitter.url}/oauth/access_token", "${twitter.url}/oauth/authenticate")
        // Signed with the same secret as the configuration; a secret the server doesn't know makes
        // it refuse the request token, as aTokenTheOAuthServerRefusesFailsTheLogin checks.
        provider.oAuthConsumer = object : DefaultOAuthConsumer(KEY, secret) {
            // VERIFY_CREDENTIALS_URL is Twitter's own address: the URL to open is signed for the stand-in's instead.
            override fun sign(url: String): String = super.sign(url.replace(TwitterConstants.API_BASE_URL, twitter.url))
        }
        return provider
    }

    private fun awaitResult(): Pair<AuthToken?, GamebaseException?> {
        // idleUntil runs the main looper, where the login's end is delivered.
        idleUntil { result != null }
        return result!!
    }

    private fun startedTwitterActivity(): Intent {
        // Also stops once result is set, so a login that fails before opening TwitterActivity ends
        // the wait; nextStartedActivityForResult is then null and the line after throws.
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null || result != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TwitterConstants.REQUEST_CODE, started.requestCode)
        return started.intent
    }

    /** The user at the stand-in's authenticate page; gives where the page leads (or the page). */
    private fun userAt(intent: Intent, form: String): String {
        // The oAuthToken extra is the request token the provider put in the intent; form is the
        // user's answer, such as user_id and screen_name, or deny=1.
        val page = URL("${twitter.url}/oauth/authenticate?oauth_token=${intent.getStringExtra("oAuthToken")}&$form").openConnection() as HttpURLConnection
        // Redirects aren't followed, so a page that sends the user on comes back as its Location
        // header; one that doesn't, such as the PIN page, comes back as its body.
        page.instanceFollowRedirects = false
        return page.getHeaderField("Location") ?: page.inputStream.reader().readText()
    }

    /** TwitterActivity as started, driven through its web view; gives its result. */
    private fun twitterActivity(intent: Intent, drive: (TwitterActivity, WebView, WebViewClient) -> Unit): Pair<Int, Intent> {
        // setup() runs create, start and resume, so the web view has already been given its first
        // URL when drive runs.
        val twitterActivity = Robolectric.buildActivity(TwitterActivity::class.java, intent).setup().get()
        val webView = twitterActivity.findViewById<WebView>(R.id.webview)!!
        drive(twitterActivity, webView, shadowOf(webView).webViewClient)
        // Every drive used here must end the activity; the pair is the result code and intent it
        // set, ready for onActivityResult.
        assertTrue(twitterActivity.isFinishing)
        return Pair(shadowOf(twitterActivity).resultCode, shadowOf(twitterActivity).resultIntent)
    }

    /**
     * The Twitter authenticate address with the request token: what TwitterActivity loads first
     * and what cancel and error results carry back as loginUrl.
     */
    private fun loginUrl(intent: Intent) = "${TwitterConstants.AUTHENTICATE_URL}?oauth_token=${intent.getStringExtra("oAuthToken")}"

    /** Waits for a background thread without running the main looper (the login's end is posted there). */
    private fun waitFor(condition: () -> Boolean) {
        // Fifteen seconds, polled every 10 ms; not idling the looper keeps the login's posted end
        // from running before the test has registered the account on the game server.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun loginGoesFromRequestTokenThroughTwitterActivityToTheGameUser() {
        activity = start().first
        val provider = login(usingPinCode = false)
        val intent = startedTwitterActivity()
        // The activity gets Twitter's own authenticate address; only the provider's HTTP calls
        // reach the local server.
        assertEquals(TwitterConstants.AUTHENTICATE_URL, intent.getStringExtra("twitterLoginUrl"))
        val callback = userAt(intent, "user_id=1001&screen_name=gamer")
        val (code, data) = twitterActivity(intent) { _, webView, client ->
            assertEquals(loginUrl(intent), shadowOf(webView).lastLoadedUrl)
            // A page finished at the callback address that carries the verifier ends the activity
            // with RESULT_SUCCESS.
            client.onPageFinished(webView, callback)
        }
        assertEquals(TwitterConstants.RESULT_SUCCESS, code)

        // Once the SDK has the result, the provider exchanges the verifier for an access token
        // away from the main looper, which waitFor polls for.
        Gamebase.onActivityResult(TwitterConstants.REQUEST_CODE, code, data)
        waitFor { provider.accessToken != null }
        // The game server accepts the Twitter token only once it is registered here with the IdP
        // user id 1001 the page was given.
        server.addIdPAccount("twitter", provider.accessToken, "1001")
        val (token, error) = awaitResult()
        assertNull(error)
        assertEquals(token!!.userId, Gamebase.getUserID())
        assertEquals("twitter", Gamebase.getLastLoggedInProvider())
        assertEquals("1001", provider.userId)

        // Withdrawal clears the game user, the provider's token and the encrypted copy kept under
        // ACCESS_TOKEN_KEY.
        GamebaseCore.getInstance().withdraw(activity, null)
        assertNull(Gamebase.getUserID())
        assertNull(provider.accessToken)
        assertNull(PreferencesUtil.getEncryptedString(TwitterConstants.ACCESS_TOKEN_KEY, null))
    }

    @Test
    fun aPinLoginIsKeptAndVerifiedBeforeAnyBrowserStepUntilLogoutOrRefused() {
        activity = start().first
        val first = login(usingPinCode = null) // PIN is the default
        val intent = startedTwitterActivity()
        // The PIN page shows the PIN inside a code element; the first run of digits there is taken
        // as the PIN.
        val pin = Regex("<code>(\\d+)</code>").find(userAt(intent, "user_id=2002&screen_name=pin"))!!.groupValues[1]
        val (code, data) = twitterActivity(intent) { _, webView, client ->
            client.onPageFinished(webView, loginUrl(intent))
            assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:window.twitterJsInterface.getPinCode("))
            // What the page's script calls with the PIN it reads
            val js = shadowOf(webView).getJavascriptInterface(TwitterConstants.JS_INTERFACE_NAME)
            // Reflection with isAccessible calls getPinCode with the PIN as the page's script
            // would, whatever the method's visibility.
            js.javaClass.getMethod("getPinCode", String::class.java).apply { isAccessible = true }.invoke(js, pin)
        }
        Gamebase.onActivityResult(TwitterConstants.REQUEST_CODE, code, data)
        waitFor { first.accessToken != null }
        server.addIdPAccount("twitter", first.accessToken, "2002")
        assertNull(awaitResult().second)

        // The kept token is verified with the server and reused: the login ends with no new
        // activity and the same IdP user id.
        val second = login(usingPinCode = null)
        assertNull(awaitResult().second)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("2002", second.userId)

        // Logout drops the kept token and secret, so the next login has none to reuse.
        GamebaseCore.getInstance().logout(activity, null)
        assertNull(Gamebase.getAccessToken())
        assertNull(PreferencesUtil.getEncryptedString(TwitterConstants.ACCESS_TOKEN_KEY, null))

        // A stored token Twitter refuses falls back to the browser
        PreferencesUtil.putEncryptedString(TwitterConstants.ACCESS_TOKEN_KEY, "revoked")
        PreferencesUtil.putEncryptedString(TwitterConstants.ACCESS_TOKEN_SECRET_KEY, "revoked")
        // startedTwitterActivity fails on the next line if a refused stored token ended the login
        // with an error instead of opening the browser step.
        login(usingPinCode = null)
        startedTwitterActivity()
    }

    @Test
    fun denyingOrClosingTheTwitterPageCancelsTheLogin() {
        activity = start().first
        login(usingPinCode = false)
        val intent = startedTwitterActivity()
        // With deny=1 the page sends the user to an address the activity must treat as a refusal
        // when asked whether to load it.
        val denied = userAt(intent, "deny=1")
        val (code, data) = twitterActivity(intent) { _, webView, client -> client.shouldOverrideUrlLoading(webView, denied) }
        assertEquals(TwitterConstants.RESULT_CANCELED, code)
        // A cancel carries the login URL back in the loginUrl extra.
        assertEquals(loginUrl(intent), data.getStringExtra("loginUrl"))
        Gamebase.onActivityResult(TwitterConstants.REQUEST_CODE, code, data)
        // RESULT_CANCELED is reported to the game as USER_CANCELED.
        assertEquals(GamebaseError.USER_CANCELED, awaitResult().second!!.code)

        // A second activity from the same intent: its close button ends it with RESULT_CANCELED as
        // well.
        val (closed, _) = twitterActivity(intent) { twitterActivity, _, _ -> twitterActivity.findViewById<View>(R.id.close_button)!!.performClick() }
        assertEquals(TwitterConstants.RESULT_CANCELED, closed)

        // A result code TwitterActivity never gives counts as a cancel too
        login(usingPinCode = false)
        startedTwitterActivity()
        Gamebase.onActivityResult(TwitterConstants.REQUEST_CODE, Activity.RESULT_OK, Intent())
        assertEquals(GamebaseError.USER_CANCELED, awaitResult().second!!.code)
    }

    @Test
    fun aTwitterPageErrorFailsTheLoginWithItsLoginUrl() {
        activity = start().first
        login(usingPinCode = false)
        val intent = startedTwitterActivity()
        val (code, data) = twitterActivity(intent) { twitterActivity, webView, client ->
            // The callback address can't be loaded: that only hides the page
            client.onReceivedError(webView, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "unknown scheme", "${TwitterConstants.CALLBACK_URL}?oauth_token=t")
            assertFalse(twitterActivity.isFinishing)
            // A failure on the login URL itself ends the activity with RESULT_ERROR.
            client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", loginUrl(intent))
        }
        assertEquals(TwitterConstants.RESULT_ERROR, code)
        Gamebase.onActivityResult(TwitterConstants.REQUEST_CODE, code, data)
        val error = awaitResult().second!!
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, error.code)
        // The WebView error code travels as the cause's code, and the URL as the loginUrl extra in
        // the exception's JSON.
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, (error.cause as GamebaseException).code)
        assertEquals(loginUrl(intent), error.toJson().getJSONObject("extras").getString("loginUrl"))
    }

    @Test
    fun aFailingPartOfTheTwitterPageLeavesItOpen() {
        activity = start().first
        login(usingPinCode = false)
        val twitterActivity = Robolectric.buildActivity(TwitterActivity::class.java, startedTwitterActivity()).setup().get()
        val webView = twitterActivity.findViewById<WebView>(R.id.webview)!!
        // A sub-resource request (isForMainFrame false) whose host lookup fails must leave the
        // activity open.
        val image = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://images.example.test/logo.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val lookup = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no host"
        }
        shadowOf(webView).webViewClient.onReceivedError(webView, image, lookup)
        assertFalse(twitterActivity.isFinishing)
    }

    @Test
    fun aTokenTheOAuthServerRefusesFailsTheLogin() {
        activity = start().first
        // The request-token call is refused, so the login fails at once and no activity is
        // started.
        login(usingPinCode = false, secret = "not-the-app-secret")
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, awaitResult().second!!.code)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        login(usingPinCode = false)
        // The user authorizes the token, but the result carries a verifier the server never
        // issued, so the access-token exchange fails.
        userAt(startedTwitterActivity(), "user_id=3003&screen_name=forger")
        Gamebase.onActivityResult(TwitterConstants.REQUEST_CODE, TwitterConstants.RESULT_SUCCESS, Intent().putExtra("oAuthVerifier", "forged"))
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, awaitResult().second!!.code)
    }

    companion object {
        private const val KEY = "test-consumer-key"
        private const val SECRET = "test-consumer-secret"
        /**
         * Started lazily on a free port, once for the class, with the app's key and secret
         * registered; login() points each provider at its url.
         */
        val twitter: TwitterOAuthStandIn by lazy { TwitterOAuthStandIn.startOnFreePort().apply { addConsumer(KEY, SECRET) } }
    }
}
