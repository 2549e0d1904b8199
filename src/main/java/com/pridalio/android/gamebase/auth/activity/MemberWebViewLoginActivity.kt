/*
 * Loads a login page in a WebView and hands the outcome back to the caller through setResult.
 * onCreate reads the page URL, the service callback URL and the title colors from the starting
 * intent, using the LoginIntentKeys names. It then styles the navigation bar and loads the page.
 * MemberWebViewClient watches each navigation, and a URL starting with the callback URL goes to
 * parseLoginResult, which finishes with RESULT_OK or an error. A page error on the login URL or an
 * empty url finishes with RESULT_FIRST_USER, and back or close finish with RESULT_CANCELED, all
 * through finishWithResult.
 */
package com.pridalio.android.gamebase.auth.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.loading.LoadingIndicator
import java.net.URI

/**
 * Open so a subclass can replace the close-button image and the loading indicator; loginUrl and
 * serviceCallbackUrl are set in onCreate and read later by the WebView client callbacks.
 */
internal open class MemberWebViewLoginActivity : Activity() {
    private var loginUrl: String? = null
    private var serviceCallbackUrl: String? = null
    private var progressIndicator: LoadingIndicator? = null

    open val closeButtonResId: Int
        get() = R.drawable.gamebase_webview_browser_close_button

    /**
     * Called once in onCreate; returning null is allowed, since every use of progressIndicator
     * goes through a safe call and then does nothing.
     */
    open fun createProgressIndicator(): LoadingIndicator? {
        return LoadingIndicator()
    }

    /**
     * Installs the client that catches the callback URL and reports load errors, and enables
     * JavaScript and DOM storage for the login page; onCreate runs it before loadUrl so the first
     * navigation is already watched.
     */
    fun configureWebView(webView: WebView) {
        webView.webViewClient = MemberWebViewClient()
        webView.webChromeClient = MemberWebChromeClient()

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = false
        webSettings.useWideViewPort = true
    }

    /**
     * Turns the callback URL into a result; for example a query "session=abc&code=x=1" yields
     * session "abc", no token and code "x=1" and finishes with tokens, while a query "code=1"
     * alone finishes with the error.
     */
    private fun parseLoginResult(url: String) {
        // The query carries the session, token and code, so only the part before it is logged
        Logger.v(TAG, "Login Result : ${url.substringBefore('?')}")

        // URI throws on a malformed string, and getQuery returns the query already
        // percent-decoded.
        val uri = URI(url)
        val query = uri.query
        // A null query (no "?") or a parameter without "=" gives no value for its key, so without a
        // session or token it ends in the error below; a value keeps any "=" of its own.
        val queryMap = query.orEmpty().split("&").map {
            val pair = it.split("=", limit = 2)
            pair[0] to pair.getOrNull(1)
        }

        // A repeated key keeps its first occurrence, and a key written as "session=" yields an
        // empty string rather than null.
        val session = queryMap.firstOrNull { it.first == "session" }?.second
        val token = queryMap.firstOrNull { it.first == "token" }?.second
        val code = queryMap.firstOrNull { it.first == "code" }?.second

        // Only one of session or token is needed; code is optional and never checked.
        if (session.isNullOrEmpty() && token.isNullOrEmpty()) {
            val exception = GamebaseException(
                MemberWebViewLoginActivity::class.java.name,
                -1,
                "'Member WebView Login' one-time session or access token or one-time auth code is not exist."
            )

            finishWithError(exception)
        } else {
            finishWithTokens(session, token, code)
        }
    }

    /**
     * Each non-null value gets its own extra, so the caller sees only keys present in the query;
     * an empty string, such as a blank session next to a real token, is still put.
     */
    private fun finishWithTokens(session: String?, token: String?, code: String?) {
        val result = Intent()
        session?.let {
            Logger.v(TAG, "'Member WebView Login' one-time session received")
            result.putExtra(LoginIntentKeys.AUTH_SESSION_KEY, it)
        }
        token?.let {
            Logger.v(TAG, "'Member WebView Login' access token received")
            result.putExtra(LoginIntentKeys.ACCESS_TOKEN_KEY, it)
        }
        code?.let {
            Logger.v(TAG, "'Member WebView Login' auth code received")
            result.putExtra(LoginIntentKeys.AUTH_CODE_KEY, it)
        }
        finishWithResult(RESULT_OK, result)
    }

    /**
     * Gives null when either argument is null or empty, so the cancel result then carries no data
     * Intent at all.
     */
    private fun buildIntentExtra(value: String?, key: String?): Intent? {
        if (value.isNullOrEmpty() || key.isNullOrEmpty()) {
            return null
        }
        return Intent().apply {
            putExtra(key, value)
        }
    }

    /**
     * Back and close both end here with RESULT_CANCELED, carrying the login URL when there is one.
     */
    private fun returnIntent(intent: Intent?) {
        finishWithResult(RESULT_CANCELED, intent)
    }

    // Results

    private fun finishWithError(gamebaseException: GamebaseException) {
        // The error goes back as JSON text, plus the login URL whenever it is non-null, which
        // includes the empty string from the empty-url path in onCreate.
        val result = Intent().apply {
            putExtra(LoginIntentKeys.ERROR_JSON_STRING_KEY, gamebaseException.toJsonString())

            loginUrl?.let {
                putExtra(LoginIntentKeys.LOGIN_URL_KEY, it)
            }
        }

        // RESULT_FIRST_USER keeps errors apart from RESULT_OK for success and RESULT_CANCELED for
        // back or close.
        finishWithResult(RESULT_FIRST_USER, result)
    }

    /**
     * Every exit passes here: the indicator is hidden before the activity goes, and the result is
     * set before finish so the caller receives it.
     */
    private fun finishWithResult(resultCode: Int, data: Intent?) {
        progressIndicator?.hide()
        setResult(resultCode, data)
        finish()
    }

    // Events
    override fun onBackPressed() {
        // Member WebView Login 창을 닫을 때 loginUrl을 포함해서 호출
        returnIntent(buildIntentExtra(loginUrl, LoginIntentKeys.LOGIN_URL_KEY))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_member_webview_login)
        // Read first because the close button, finishWithError and the error check in the client
        // all use it.
        loginUrl = intent.getStringExtra(LoginIntentKeys.URL_KEY)

        // Navigation bar
        run {
            val navigationBar = findViewById<RelativeLayout>(R.id.navigation_bar)

            val titleBgColorString = intent.getStringExtra(LoginIntentKeys.TITLE_BG_COLOR_KEY)
            // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; for example "#FF0000" gives
            // opaque red.
            val titleBgColor = Color.parseColor(titleBgColorString)
            navigationBar.setBackgroundColor(titleBgColor)

            val titleView = findViewById<TextView>(R.id.title_view)
            titleView.text = intent.getStringExtra(LoginIntentKeys.TITLE_KEY)

            val titleTextColorString =
                intent.getStringExtra(LoginIntentKeys.TITLE_TEXT_COLOR_KEY)
            val titleTextColor =
                Color.parseColor(titleTextColorString)
            titleView.setTextColor(titleTextColor)

            val closeButton = findViewById<View>(R.id.close_button)
            // The close button gives the same cancel result as the back key.
            closeButton.setOnClickListener {
                returnIntent(buildIntentExtra(loginUrl, LoginIntentKeys.LOGIN_URL_KEY))
            }

            val closeButtonImage = findViewById<ImageView>(R.id.close_button_image)
            closeButtonImage.setBackgroundResource(closeButtonResId)
        }

        val webView = findViewById<WebView>(R.id.webview)

        initViews()
        configureWebView(webView)

        // Shown before the page starts loading and hidden in onPageFinished or by
        // finishWithResult.
        progressIndicator = createProgressIndicator()
        progressIndicator?.show(this)

        // While this stays null, no URL counts as the callback and every navigation loads
        // normally.
        serviceCallbackUrl = intent.getStringExtra(LoginIntentKeys.SERVICE_CALLBACK_URL_KEY)

        Logger.i(TAG, "Login URL: $loginUrl")
        Logger.i(TAG, "Service Callback URL: $serviceCallbackUrl")

        // A missing or empty url ends at once with an error result and nothing is loaded.
        if (loginUrl.isNullOrEmpty()) {
            val exception = GamebaseException(MemberWebViewLoginActivity::class.java.name, -1, "'url' is empty")
            finishWithError(exception)
        } else {
            webView.loadUrl(loginUrl!!)
        }
    }

    private fun initViews() {
    }

    /**
     * Inner so its callbacks can read loginUrl and serviceCallbackUrl and finish the activity.
     */
    inner class MemberWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // From API 24 the platform calls this overload; its default implementation forwards to
            // the string overload, which acts only below API 24, so each navigation is checked
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val url = request.url.toString()
                Logger.d(TAG, "shouldOverrideUrlLoading(${url.substringBefore('?')})")
                val urlString = serviceCallbackUrl
                if (urlString != null) {
                    // A prefix match that ignores case, so the callback URL followed by any query
                    // counts; returning true keeps the WebView from loading it.
                    if (url.startsWith(urlString, ignoreCase = true)) {
                        parseLoginResult(url)
                        return true
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        @Deprecated("")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Below API 24 only this overload is called; on newer versions the guard makes it pass
            // through so a URL forwarded from the request overload is not parsed a second time.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d(TAG, "shouldOverrideUrlLoading(${url.substringBefore('?')})")
                val urlString = serviceCallbackUrl
                if (urlString != null) {
                    if (url.startsWith(urlString, ignoreCase = true)) {
                        parseLoginResult(url)
                        return true
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        @Deprecated("")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            // Acts only below API 23, where the request-based callback is not called, so one
            // failure is not reported twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                reportWebError(
                    errorCode,
                    description,
                    failingUrl.toString()
                )
            }
        }

        /**
         * This callback also covers failed subresources; reportWebError only logs those, because
         * it finishes the activity just for the login URL.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // A null error gives code -1 and description "null", and a null request gives the URL
            // text "null", which never matches a loaded loginUrl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                reportWebError(
                    error?.errorCode ?: -1,
                    error?.description.toString(),
                    request?.url.toString()
                )
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            Logger.d(TAG, "onPageStarted($url)")
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            Logger.d(TAG, "onPageFinished($url)")
            // The indicator goes away after the first page finishes, and later navigations show
            // none.
            progressIndicator?.hide()
            super.onPageFinished(view, url)
        }

        /**
         * For example ERROR_TIMEOUT (-8) with description "d" builds "[ERROR_TIMEOUT(-8)]
         * Connection timed out(d)"; a code not listed falls to ERROR_NOT_DEFINED with its own
         * number kept.
         */
        private fun reportWebError(errorCode: Int, description: String?, failingUrl: String) {
            // Maps the WebViewClient error code to its name and description
            val error = when (errorCode) {
                WebViewClient.ERROR_UNKNOWN -> Pair(
                    "ERROR_UNKNOWN",
                    "Generic error"
                )
                WebViewClient.ERROR_HOST_LOOKUP -> Pair(
                    "ERROR_HOST_LOOKUP",
                    "Server or proxy hostname lookup failed"
                )
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> Pair(
                    "ERROR_UNSUPPORTED_AUTH_SCHEME",
                    "Unsupported authentication scheme (not basic or digest)"
                )
                WebViewClient.ERROR_AUTHENTICATION -> Pair(
                    "ERROR_AUTHENTICATION",
                    "User authentication failed on server"
                )
                WebViewClient.ERROR_PROXY_AUTHENTICATION -> Pair(
                    "ERROR_PROXY_AUTHENTICATION",
                    "User authentication failed on proxy"
                )
                WebViewClient.ERROR_CONNECT -> Pair(
                    "ERROR_CONNECT",
                    "Failed to connect to the server"
                )
                WebViewClient.ERROR_IO -> Pair(
                    "ERROR_IO",
                    "Failed to read or write to the server"
                )
                WebViewClient.ERROR_TIMEOUT -> Pair(
                    "ERROR_TIMEOUT",
                    "Connection timed out"
                )
                WebViewClient.ERROR_REDIRECT_LOOP -> Pair(
                    "ERROR_REDIRECT_LOOP",
                    "Too many redirects"
                )
                WebViewClient.ERROR_UNSUPPORTED_SCHEME -> Pair(
                    "ERROR_UNSUPPORTED_SCHEME",
                    "Unsupported URI scheme"
                )
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> Pair(
                    "ERROR_FAILED_SSL_HANDSHAKE",
                    "Failed to perform SSL handshake"
                )
                WebViewClient.ERROR_BAD_URL -> Pair(
                    "ERROR_BAD_URL",
                    "Malformed URL"
                )
                WebViewClient.ERROR_FILE -> Pair(
                    "ERROR_FILE",
                    "Generic file error"
                )
                WebViewClient.ERROR_FILE_NOT_FOUND -> Pair(
                    "ERROR_FILE_NOT_FOUND",
                    "File not found"
                )
                WebViewClient.ERROR_TOO_MANY_REQUESTS -> Pair(
                    "ERROR_TOO_MANY_REQUESTS",
                    "Too many requests during this load"
                )
                WebViewClient.ERROR_UNSAFE_RESOURCE -> Pair(
                    "ERROR_UNSAFE_RESOURCE",
                    "Resource load was canceled by Safe Browsing"
                )
                else -> Pair(
                    "ERROR_NOT_DEFINED",
                    "Not defined in WebViewClient.java"
                )
            }

            val errorMessage = "[${error.first}($errorCode)] ${error.second}($description)"
            Logger.d(TAG, "onReceivedError($failingUrl): $errorMessage")
            // An exact string comparison, so only a failure of the login URL itself ends the
            // activity; a redirect target that fails is only logged.
            if (failingUrl == loginUrl) {
                val exception =
                    GamebaseException(MemberWebViewLoginActivity::class.java.name, errorCode, errorMessage)
                finishWithError(exception)
            }
        }
    }

    class MemberWebChromeClient : WebChromeClient()

    companion object {
        private const val TAG = "MemberWebViewLoginActivity"
    }
}
