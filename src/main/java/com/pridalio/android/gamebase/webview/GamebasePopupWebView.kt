/*
 * Shows a modal web popup over an activity's content. Setup hides the action bar, trying the
 * support-library AppCompat action bar by reflection and falling back to the platform one. It then
 * adds a dimmed full-screen overlay holding an inflated popup layout, resizes that layout on
 * global layout passes, and configures and loads the WebView. The inner WebView and chrome clients
 * route page events back to the outer class: a page start cancels the startup timer, history
 * changes refresh the back button, URLs go to the scheme callback, the listener and the
 * custom-scheme handler, and main-page errors close the popup when the navigation bar is hidden.
 * Each closing path runs through dismiss, which restores the saved action-bar state, removes the
 * views, destroys the WebView and reports to closeCallback. The host activity must forward
 * onBackPressed and onActivityResult for back navigation and file-chooser results to reach this
 * class.
 */
package com.pridalio.android.gamebase.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.view.ViewTreeObserver
import android.webkit.ClientCertRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.pridalio.android.gamebase.GamebaseActivityHelper
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.util.CoroutineLauncher
import com.pridalio.android.gamebase.base.ui.SimpleAlertDialog
import com.pridalio.android.gamebase.base.ui.SimpleToast
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler
import com.pridalio.android.gamebase.base.web.WebProtocolHandler
import com.pridalio.android.gamebase.base.webview.FileUriResolver
import com.pridalio.android.gamebase.base.webview.WebViewParams
import com.pridalio.android.gamebase.callback.notifyCallback
import com.pridalio.android.gamebase.callback.notifyDataCallback
import com.pridalio.android.gamebase.protocol.ShowWebViewProtocol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

import kotlin.math.roundToInt

/**
 * Gamebase popup WebView Class
 */
@SuppressLint("SetJavaScriptEnabled")
class GamebasePopupWebView(
    private var activity: Activity,
    private val popupParams: WebViewParams,
    private val closeCallback: GamebaseCallback?,
    private val schemes: List<String>,
    private val schemeCallback: GamebaseDataCallback<String>?
) {
    /**
     * Assigned by onCreateWebView from the inflated layout; updateBackButton and onBackPressed
     * unwrap it with !!, so they rely on that assignment having happened first.
     */
    private var webView: WebView? = null
    /**
     * Non-null while the popup is shown; dismiss sets it back to null, which is also the signal
     * the global layout listener checks to stop resizing.
     */
    private var popupLayout: LinearLayout? = null
    /**
     * Full-screen overlay added to the activity content; it hosts popupLayout and is removed from
     * its parent by dismiss.
     */
    private var parentLayout: FrameLayout = FrameLayout(activity)
    private var closeButton: View? = null
    private var backButton: View? = null
    /**
     * Read from params in onCreateWebView, with a default of true; updateBackButton combines it
     * with canGoBack.
     */
    private var backNavigationEnabled = false
    private var titleView: TextView? = null
    /**
     * Title from params; when non-empty it replaces every page title the chrome client reports.
     */
    private var customTitle: String? = null

    /**
     * Action-bar visibility captured before hiding it; null means no action bar was found, so
     * dismiss restores nothing. It is reset to null after restoring, so a later dismiss does not
     * toggle the bar again.
     */
    private var actionBarVisible: Boolean? = null
    /**
     * Height of the action bar if it was showing, else 0; onCreateWebView later overwrites it with
     * the value from params.
     */
    private var actionBarHeight: Int = 0
    /**
     * Main page URL from params; the error callbacks compare failing URLs against it exactly, so
     * only failures of this URL can close the popup.
     */
    private var url: String? = null
    /**
     * onCreateWebView casts this to WebProtocolHandler to register a protocol, so the value from
     * params has to be a non-null WebProtocolHandler.
     */
    private var protocolHandler: CustomSchemeHandler? = popupParams.getProtocolHandler()
    /**
     * Startup timer launched at the end of init; onPageStarted or dismiss cancels it.
     */
    private var timeoutJob: Job? = null
    /**
     * 10 000 ms: if no page starts loading within this window, the popup dismisses itself with an
     * error.
     */
    private val timeoutMillis: Long = 10 * 1000L

    private var uploadCallback: ValueCallback<*>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending file-chooser callback; onShowFileChooser stores it, and onActivityResult with
     * request code 38601 answers it and clears it.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Taken from params; when false, main-page load, HTTP and SSL failures dismiss the popup with
     * an error instead of leaving the error page on screen.
     */
    private var isNavigationBarShown: Boolean = true
    /**
     * Optional observer for page start, page finish and URL interception, set by the owner after
     * construction.
     */
    var listener: PopupEventListener? = null

    /**
     * shouldInterceptUrl returning true stops the WebView from loading that URL and skips the
     * custom-scheme handler for it.
     */
    interface PopupEventListener {
        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)
        fun shouldInterceptUrl(view: WebView?, url: String?): Boolean
        fun onPageFinished(view: WebView?, url: String?)
    }

    /**
     * Setup runs in a main-dispatcher coroutine, so the constructor can return before any view
     * exists. The order inside is: capture and hide the action bar, add the overlay, register the
     * sizing listener, create the WebView, then start the timer.
     */
    init {
        CoroutineLauncher.launchNamed(
            "GamebasePopupWebView.show",
            Dispatchers.Main
        ) {
            // Pair((Actionbar showing, Actionbar height)
            val actionBarInfo: Pair<Boolean?, Int> = try {
                // If the AppCompat class is absent or the activity is not one, the lookup or cast
                // throws and the catch below uses the platform action bar instead.
                val appCompatActivity = Class.forName("android.support.v7.app.AppCompatActivity")
                val casted = appCompatActivity.cast(activity)
                val getSupportActionBar = appCompatActivity.getDeclaredMethod("getSupportActionBar")
                val supportActionBar = getSupportActionBar.invoke(casted)
                // An AppCompat activity without a support action bar records (null, 0), so dismiss
                // will not touch any action bar.
                if (supportActionBar == null) {
                    Pair(null, 0)
                } else {
                    val actionBar = Class.forName("android.support.v7.app.ActionBar")
                    val getIsShowing = actionBar.getDeclaredMethod("isShowing")
                    // isShowing and the height are read before hide is invoked, so they describe
                    // the state to restore later.
                    val isShowing = getIsShowing.invoke(supportActionBar) as Boolean?

                    val getActionBarHeight = actionBar.getDeclaredMethod("getHeight")
                    val actionBarHeight: Int = getActionBarHeight.invoke(supportActionBar) as Int? ?: 0

                    val hide = actionBar.getDeclaredMethod("hide")
                    hide.invoke(supportActionBar)

                    // The height counts only when the bar was showing; for example, a hidden bar
                    // of 168 px is recorded as (false, 0).
                    Pair(isShowing, if (isShowing == true) actionBarHeight else 0)
                }
            } catch (e: Exception) {
                // Platform fallback: a missing action bar gives (null, 0), and the null makes
                // dismiss skip restoring.
                val isShowing: Boolean? = activity.actionBar?.isShowing
                activity.actionBar?.hide()
                val actionBarHeight: Int = activity.actionBar?.height ?: 0

                Pair(isShowing, if (isShowing == true) actionBarHeight else 0)
            }

            actionBarVisible = actionBarInfo.first
            actionBarHeight = actionBarInfo.second

            parentLayout.setOnClickListener {} //무조건 클릭 가능하게 배경 터치 이벤트 막기
            // ARGB colour: alpha 0x80 over black, so the activity behind shows through at about
            // half brightness.
            parentLayout.setBackgroundColor(Color.parseColor("#80000000"))
            // Added on top of the existing content view and sized to fill it.
            activity.addContentView(parentLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Inflated without a parent; addView gives it the FrameLayout's default params until
            // the layout listener replaces them.
            popupLayout = activity.layoutInflater.inflate(R.layout.activity_web_popup, null) as LinearLayout
            parentLayout.addView(popupLayout)

            // Sizing waits for layout because parentLayout reports a width and height of 0 until
            // it has been measured.
            val vto: ViewTreeObserver = parentLayout.viewTreeObserver
            if (vto.isAlive) {
                vto.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    // Runs on every global layout pass; the size comparison below keeps it from
                    // reassigning params when nothing changed.
                    override fun onGlobalLayout() {
                        // A dismissed popup stops listening to the activity's layouts.
                        if (popupLayout == null) {
                            activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            return
                        }
                        // size type 1 : dp, 0 : ratio of the parent layout
                        val size: Pair<Number, Number> = when (popupParams.getSizeType()) {
                            // Type 1 clamps the requested dp to the overlay size. For example, 400
                            // dp at density 2.0 is 800 px, so on a 720 px wide overlay the width
                            // becomes 720.
                            1 -> {
                                val w = Math.min(
                                    parentLayout.width.toFloat(),
                                    PixelConverter.dp2Pixel(activity, popupParams.getWidthDp())
                                )
                                val h = Math.min(
                                    parentLayout.height.toFloat(),
                                    PixelConverter.dp2Pixel(activity, popupParams.getHeightDp())
                                )
                                Pair(w, h)
                            }
                            // Type 0 scales the overlay size; ratios 0.8 × 0.8 on a 1080 × 1920
                            // overlay give 864 × 1536. Any other type yields 0 × 0.
                            0 -> {
                                val w = parentLayout.width * popupParams.getWidthRatio()
                                val h = parentLayout.height * popupParams.getHeightRatio()
                                Pair(w, h)
                            }
                            else -> Pair(0f, 0f)
                        }

                        // The branches can produce different Number types, so both values are
                        // converted to Float here.
                        val w: Float = size.first.toFloat()
                        val h: Float = size.second.toFloat()

                        // Re-read from params on each pass, rather than taken from the value
                        // onCreateWebView stores.
                        isNavigationBarShown = popupParams.isNavigationBarVisible()
                        // An INVISIBLE navigation bar still occupies layout space, so its measured
                        // height is added to the popup height below. A 400 px request with a 48 px
                        // bar becomes 448 px.
                        val navigationBarHeight: Int = if (!isNavigationBarShown)
                            popupLayout?.findViewById<View>(R.id.navigation_bar)?.let { it.height } ?: 0
                        else 0

                        // Rounded to whole pixels; for example, 863.6 becomes 864.
                        val layoutW = w.roundToInt()
                        val layoutH = h.roundToInt() + navigationBarHeight
                        // Params are replaced only when the size differs, because assigning
                        // layoutParams requests another layout, and that layout pass calls this
                        // listener again.
                        popupLayout?.let { pl ->
                                if (pl.layoutParams.width != layoutW || pl.layoutParams.height != layoutH) {

                                    Logger.v("GamebasePopupWebView", "Parent Layout size : (" +
                                        parentLayout.width + ", " + parentLayout.height + ")")
                                    val density = activity.applicationContext.resources.displayMetrics.density
                                    Logger.v("GamebasePopupWebView", "density : (" + density + ")")
                                    Logger.v("GamebasePopupWebView", "web view layout width : " + pl.layoutParams.width + " -> " + layoutW)
                                    Logger.v("GamebasePopupWebView", "web view layout height : " + pl.layoutParams.height + " -> " + layoutH)

                                    // New params centre the popup in the overlay and start with
                                    // zero margins.
                                    pl.layoutParams =
                                        FrameLayout.LayoutParams(layoutW, layoutH, Gravity.CENTER)
                                    (popupLayout?.layoutParams as FrameLayout.LayoutParams?)?.let {
                                        // Since the margins start at zero, this sets the bottom
                                        // margin to half the bar height; with a 48 px bar the
                                        // bottom margin is 24 px.
                                        it.setMargins(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin + navigationBarHeight / 2)
                                    }
                                }
                            }
                        }
                }
                )
            }

            // Assumes the inflated layout contains layout_webview_popup; onCreateWebView launches
            // its own main-dispatcher coroutine for the view lookup and page load.
            onCreateWebView(popupLayout!!.findViewById(R.id.layout_webview_popup), popupParams)

            // withTimeout(10 s) wraps a 20 s delay, so the timeout fires after 10 s unless the job
            // is cancelled first. A cancel from outside raises a plain CancellationException,
            // which the catch does not match, so cancelling the job never dismisses the popup.
            timeoutJob = CoroutineLauncher.launch {
                try { //dismiss timer
                    withTimeout(timeoutMillis) {
                        delay(timeoutMillis * 2)// webview가 생성되지 않거나 dismiss()가 호출되지 않는 경우 error 발생
                    }
                } catch (e: TimeoutCancellationException) {
                    dismiss(GamebaseError.newError(
                        "com.pridalio.android.gamebase.webview.GamebasePopupWebView",
                        7002, e))
                }
            }
        }
    }

    /**
     * Uses display density; for example, 300 dp at density 2.75 gives 825 px.
     */
    private object PixelConverter {
        fun dp2Pixel(context: Activity, dp: Int): Float {
            return dp * context.applicationContext.resources.displayMetrics.density
        }
    }

    /**
     * Maps the pair ("gamebase", "showwebview") to a ShowWebViewProtocol on the given handler;
     * onCreateWebView calls this once per popup.
     */
    private fun registerProtocol(handler: WebProtocolHandler) {
        handler.setProtocol("gamebase", "showwebview", ShowWebViewProtocol(1))
    }

    /**
     * The button is shown only when back navigation is enabled and the WebView has history.
     * INVISIBLE keeps its layout space. Called at setup, on history updates and on page finish.
     */
    private fun updateBackButton() {
        backButton?.run {
            this.visibility = if (backNavigationEnabled && webView!!.canGoBack())
                View.VISIBLE
            else
                View.INVISIBLE
        }
    }

    /**
     * Owner-initiated close: isRequested = true keeps the activity running, and closeCallback
     * receives a null error.
     */
    fun close() {
        dismiss(null, true)
    }

    /**
     * Hardware back is forwarded here, and so is a tap on the back button. The popup goes back in
     * page history when it can; otherwise it dismisses without error, which also finishes the
     * activity.
     */
    fun onBackPressed() {
        CoroutineLauncher.launchNamed(
            "GamebasePopupWebView.onBackPressed()",
            Dispatchers.Main) {
            if (webView!!.canGoBack()) {
                webView!!.stopLoading()
                webView!!.goBack()
            } else {
                this@GamebasePopupWebView.dismiss(null)
            }
        }
    }

    /**
     * Returns true only when a protocol handler exists and claims the URL; a null handler or a
     * false answer lets the WebView load the URL. Also used for the initial URL in
     * onCreateWebView.
     */
    fun handleCustomScheme(view: WebView?, url: String?): Boolean {
        Logger.d("GamebasePopupWebView", "shouldOverrideUrlLoading($url)")
        return protocolHandler?.let {
            protocolHandler?.shouldHandleCustomScheme(activity, view, url) ?: false
        } ?: false
    }

    /**
     * Logs page events, keeps the back button current, cancels the startup timer and turns
     * failures of the main URL into a dismissal.
     */
    inner class PopupWebViewClient : WebViewClient() {

        private var pageStartTime: Long = 0

        /**
         * Formats as "NAME(code) : text(description)". ERROR_TIMEOUT (-8) with description "x"
         * gives "ERROR_TIMEOUT(-8) : Connection timed out(x)", and unknown codes use
         * ERROR_NOT_DEFINED.
         */
        private fun describeError(errorCode: Int, description: String): String {
            return when (errorCode) {
                WebViewClient.ERROR_AUTHENTICATION ->
                    "ERROR_AUTHENTICATION" to "User authentication failed on server"
                WebViewClient.ERROR_BAD_URL ->
                    "ERROR_BAD_URL" to "Malformed URL"
                WebViewClient.ERROR_CONNECT ->
                    "ERROR_CONNECT" to "Failed to connect to the server"
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE ->
                    "ERROR_FAILED_SSL_HANDSHAKE" to "Failed to perform SSL handshake"
                WebViewClient.ERROR_FILE ->
                    "ERROR_FILE" to "Generic file error"
                WebViewClient.ERROR_FILE_NOT_FOUND ->
                    "ERROR_FILE_NOT_FOUND" to "File not found"
                WebViewClient.ERROR_HOST_LOOKUP ->
                    "ERROR_HOST_LOOKUP" to "Server or proxy hostname lookup failed"
                WebViewClient.ERROR_IO ->
                    "ERROR_IO" to "Failed to read or write to the server"
                WebViewClient.ERROR_PROXY_AUTHENTICATION ->
                    "ERROR_PROXY_AUTHENTICATION" to "User authentication failed on proxy"
                WebViewClient.ERROR_REDIRECT_LOOP ->
                    "ERROR_REDIRECT_LOOP" to "Too many redirects"
                WebViewClient.ERROR_TIMEOUT ->
                    "ERROR_TIMEOUT" to "Connection timed out"
                WebViewClient.ERROR_TOO_MANY_REQUESTS ->
                    "ERROR_TOO_MANY_REQUESTS" to "Too many requests during this load"
                WebViewClient.ERROR_UNKNOWN ->
                    "ERROR_UNKNOWN" to "Generic error"
                WebViewClient.ERROR_UNSAFE_RESOURCE ->
                    "ERROR_UNSAFE_RESOURCE" to "Resource load was canceled by Safe Browsing"
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME ->
                    "ERROR_UNSUPPORTED_AUTH_SCHEME" to "Unsupported authentication scheme (not basic or digest)"
                WebViewClient.ERROR_UNSUPPORTED_SCHEME ->
                    "ERROR_UNSUPPORTED_SCHEME" to "Unsupported URI scheme"
                else ->
                    "ERROR_NOT_DEFINED" to "Not defined in WebViewClient.java"
            }.let {
                "${it.first}(${errorCode}) : ${it.second}($description)"
            }
        }

        /**
         * canGoBack can change with any history update, so the back button is refreshed here as
         * well as on page finish.
         */
        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            Logger.v("GamebasePopupWebView", "doUpdateVisitedHistory : $url")
            updateBackButton()
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        /**
         * The load time is measured from the most recent onPageStarted of this client.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            Logger.d("GamebasePopupWebView", "onPageFinished($url)")
            Logger.d("GamebasePopupWebView", "Page loading time: " + (System.currentTimeMillis() - pageStartTime) + "ms")

            updateBackButton()
            listener?.onPageFinished(view, url)
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Logger.d("GamebasePopupWebView", "onPageStarted($url)")

            // The first page start proves the WebView is loading, so the startup timer is
            // cancelled; later calls cancel an already finished job, which has no effect.
            timeoutJob?.cancel()

            pageStartTime = System.currentTimeMillis()
            listener?.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Only logs; the base class decides the response to the certificate request.
         */
        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
            Logger.w("GamebasePopupWebView", "onReceivedClientCertRequest : $request")
            super.onReceivedClientCertRequest(view, request)
        }

        /**
         * Logging needs the API 23 accessors. Failures of subresources are only logged; the popup
         * closes only for an exact match with the main URL.
         */
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                var errorLog = ""
                request?.let {
                    errorLog += """
                        
                        URL : ${it.url}
                        """.trimIndent()
                }
                error?.let {
                    errorLog += """
                        
                        ErrorCode : ${it.errorCode}
                        """.trimIndent()
                    errorLog += """
                        
                        Description : ${it.description}
                        """.trimIndent()
                }
                Logger.d("GamebasePopupWebView", "onReceivedError > $errorLog")
            }

            super.onReceivedError(view, request, error)

            // The comparison is exact string equality, so a redirect or a trailing-slash
            // difference between the loaded and the failing URL means no dismissal.
            if (!isNavigationBarShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && url == request?.url.toString()) {
                val exception = GamebaseError.newError(
                    "com.pridalio.android.gamebase.webview.GamebasePopupWebView", 7003,
                    GamebaseException(
                        "WebViewBaseClient.onReceivedError",
                        error?.errorCode ?: -1,
                        describeError(error?.errorCode ?: -1, error?.description.toString())
                    )
                )
                dismiss(exception)
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            // The log lists the URL and the status code when present; the dismissal below uses -1
            // when no response object was given.
            var errorLog = StringBuilder()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request?.url != null) {
                    errorLog.append("url : ").append(request.url)
                }
                if (errorResponse != null) {
                    errorLog.append(", ").append("http status code : ").append(errorResponse.statusCode)
                }
            }
            Logger.d("GamebasePopupWebView", "onReceivedHttpError(" + errorLog + ")")

            super.onReceivedHttpError(view, request, errorResponse)

            // Dismisses with code 7003 only when the navigation bar is hidden and the failing
            // request is exactly the main URL.
            if (!isNavigationBarShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                url == request?.url?.toString()) {
                val exception = GamebaseError.newError("com.pridalio.android.gamebase.webview.GamebasePopupWebView", 7003,
                    GamebaseException("WebViewBaseClient.onReceivedHttpError", errorResponse?.statusCode ?: -1,
                        errorResponse.toString()))
                dismiss(exception)
            }
        }

        /**
         * super is not called; showSslErrorDialog answers the SslErrorHandler from the dialog's
         * buttons.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            var errorLog = StringBuilder()
            error?.let { errorLog.append("url : ").append(error.url).append(", ")
                .append("ssl error : ").append(error.toString()) }
            Logger.d("GamebasePopupWebView", "onReceivedSslError($errorLog)")

            showSslErrorDialog(handler, error)
        }

        /**
         * Check order: the scheme callback is notified first, without stopping the load; then the
         * listener may intercept; then the custom-scheme handler. If none claims the URL, the
         * default behaviour applies.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A missing request URL becomes "", so dispatchSchemeEvent always gets a non-null
                // string from this path.
                val url = request?.url?.toString() ?: ""
                Logger.d("GamebasePopupWebView", "shouldOverrideUrlLoading($url)")
                dispatchSchemeEvent(view, url)
                if (listener?.shouldInterceptUrl(view, url) == true) {
                    return true
                }
                if (handleCustomScheme(view, url)) {
                    return true
                }
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * The base request overload forwards to this one, so the SDK check keeps the same checks
         * from running twice on API 24 and later.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Logger.d("GamebasePopupWebView", "shouldOverrideUrlLoading($url)")

                dispatchSchemeEvent(view, url)

                if (listener?.shouldInterceptUrl(view, url) == true) {
                    return true
                }
                if (handleCustomScheme(view, url)) {
                    return true
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        /**
         * On API 23 and later, the newer overload's super call reaches this method for main-frame
         * errors, so logging here is limited to older versions.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            var inDescription = description
            var inFailingUrl = failingUrl
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (inDescription == null) {
                    inDescription = "null"
                }
                if (inFailingUrl == null) {
                    inFailingUrl = "null"
                }
                Logger.d("GamebasePopupWebView", "onReceivedError($errorCode, $inDescription, $inFailingUrl)")
            }

            super.onReceivedError(view, errorCode, inDescription, inFailingUrl)

            // Below API 23 a null failing URL was replaced with "null", so it matches only a main
            // URL of that exact text.
            if (!isNavigationBarShown && url == inFailingUrl) {
                val exception = GamebaseError.newError("com.pridalio.android.gamebase.webview.GamebasePopupWebView", 7003,
                    GamebaseException("WebViewBaseClient.onReceivedError", errorCode,
                        describeError(errorCode, inDescription.toString())))
                dismiss(exception)
            }
        }

    }

    /**
     * The timer is cancelled before teardown so the timeout cannot start another dismissal; the
     * view work runs on the main dispatcher.
     */
    private fun dismiss(exception: GamebaseException?, isRequested: Boolean = false) {
        timeoutJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        CoroutineLauncher.launchNamed(
            "GamebasePopupWebView.dismiss",
            Dispatchers.Main) {
            // Restore the action bar state saved when the popup was shown
            actionBarVisible?.let { visible ->
                try {
                    val appCompatActivity = Class.forName("android.support.v7.app.AppCompatActivity")
                    val casted = appCompatActivity.cast(activity)
                    val getSupportActionBar = appCompatActivity.getDeclaredMethod("getSupportActionBar")
                    val supportActionBar = getSupportActionBar.invoke(casted)

                    val actionBar = Class.forName("android.support.v7.app.ActionBar")
                    if (visible) {
                        if (supportActionBar != null) {
                            val show = actionBar.getDeclaredMethod("show")
                            show.invoke(supportActionBar)
                        }
                    } else {
                        if (supportActionBar != null) {
                            val hide = actionBar.getDeclaredMethod("hide")
                            hide.invoke(supportActionBar)
                        }
                    }
                } catch (e: Exception) {
                    if (visible) {
                        activity.actionBar?.show()
                    } else {
                        activity.actionBar?.hide()
                    }
                }
            }
            // Cleared so a repeated dismiss does not restore the action bar again.
            actionBarVisible = null

            // Removes the popup from the overlay, then removes the overlay from its own parent
            // through ViewManager.
            parentLayout.removeView(popupLayout)
            val viewManager = parentLayout.parent as ViewManager?
            viewManager?.removeView(popupLayout)
            viewManager?.removeView(parentLayout)
            webView?.destroy()
            popupLayout = null

            // Receives null from close, back or the close button, and the error from the timeout
            // or a load failure.
            closeCallback?.let {
                it.notifyCallback(exception)
            }

            // Only close() passes true; every other caller finishes the activity through the
            // helper.
            if (!isRequested) {
                GamebaseActivityHelper.finish(activity)
            }
        }
    }

    /**
     * Feeds page titles into the title view and launches the system file chooser.
     */
    inner class PopupChromeClient : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // updateTitle ignores this page title whenever a custom title is set.
            updateTitle(title)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            Logger.d("GamebasePopupWebView", "onShowFileChooser()")
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false
            // A new chooser request first answers any pending callback with null, so each callback
            // gets exactly one answer.
            if (this@GamebasePopupWebView.filePathCallback != null) {
                this@GamebasePopupWebView.filePathCallback?.onReceiveValue(null)
                this@GamebasePopupWebView.filePathCallback = null
            }
            this@GamebasePopupWebView.filePathCallback = filePathCallback

            // The intent comes from the WebView's chooser params; the request code 38601 is the
            // one onActivityResult matches.
            val intent = fileChooserParams?.createIntent()
            try {
                activity.startActivityForResult(intent, 38601)
            } catch (e: ActivityNotFoundException) {
                this@GamebasePopupWebView.filePathCallback = null
                e.printStackTrace()
                Logger.w("GamebasePopupWebView", "Exception while opening file chooser activity : ${e.message}")
                SimpleToast.showToast(activity.applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG)
                return false
            }
            return true
        }
    }

    /**
     * Reads params, wires the header views, configures the WebView and loads content, all inside a
     * main-dispatcher coroutine.
     */
    private fun onCreateWebView(parent: ViewGroup, intent: WebViewParams) {

        CoroutineLauncher.launchNamed(
            "GamebasePopupWebView.onCreate()",
            Dispatchers.Main
        ) {

            url = intent.getUrl()
            customTitle = intent.getTitle()

            // Throws if the handler from params is null or not a WebProtocolHandler.
            registerProtocol(protocolHandler as WebProtocolHandler)

            webView = parent.findViewById(R.id.webview)
            backButton = parent.findViewById(R.id.back_button)
            closeButton = parent.findViewById(R.id.close_button)
            titleView = parent.findViewById(R.id.title_view)

            // Navigation Bar
            val navigationBar: View? = parent.findViewById(R.id.navigation_bar)
            // Replaces the height measured in init with the value from params.
            actionBarHeight = intent.getActionBarHeight()

            // -1 means "not set": the layout's own colour and height are kept.
            val navigationBarBackgroundColor: Int = intent.getNavigationBarColor(-1)
            val navigationBarHeight: Int = intent.getNavigationBarHeight(-1)
            isNavigationBarShown = intent.isNavigationBarVisible()

            backNavigationEnabled = intent.isBackButtonEnabled(true)

            // 0 means "not set": the layout's default icon is kept.
            val backIcon: Int = intent.getBackButtonImageResource(0)
            val closeIcon: Int = intent.getCloseButtonImageResource(0)

            navigationBar?.let {
                // 네비게이션바를 보여준다.
                if (isNavigationBarShown) {
                    it.visibility = View.VISIBLE
                } else {
                    // INVISIBLE keeps the bar's space; the layout listener adds that height to the
                    // popup.
                    it.visibility = View.INVISIBLE
                }
                if (navigationBarBackgroundColor != -1) {
                    it.setBackgroundColor(navigationBarBackgroundColor)
                }
                if (navigationBarHeight != -1) {
                    it.layoutParams.apply {
                        // Converts dp to px with densityDpi / 160; for example, 48 dp at 480 dpi
                        // becomes 144 px.
                        height = dpToPx(navigationBarHeight.toFloat(), parent.context).toInt()
                    }.let { params -> it.layoutParams = params }
                }
            }

            backButton?.let {
                if (backIcon != 0) {
                    parent.findViewById<ImageView>(R.id.back_button_image).setImageResource(backIcon)
                }
                it.setOnClickListener { onBackPressed() }
            }

            closeButton?.let {
                if (closeIcon != 0) {
                    parent.findViewById<ImageView>(R.id.close_button_image).setImageResource(closeIcon)
                }
                // Dismisses with no error; isRequested stays false, so the activity is finished.
                it.setOnClickListener { dismiss(null) }
            }

            // Before any page title arrives, the view shows the custom title or empty text.
            updateTitle(null)
            updateBackButton()

            // BODY
            setupWebView(webView!!)

            // The debugging flag is static and applies to every WebView in the process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(intent.isWebContentsDebuggingEnabled())
            }

            // With no URL nothing is loaded, even for DEFAULT_HTML, whose HTML never uses the URL
            // but needs it non-null to reach this branch.
            url?.let {
                // A URL the custom-scheme handler claims is never loaded, and setup ends here.
                if (handleCustomScheme(webView, url)) {
                    return@launchNamed
                }

                val contentType = intent.getContentType()
                when {
                    contentType.equals("DEFAULT", ignoreCase = true) ->
                        webView?.loadUrl(it)
                    // The HTML from params is loaded with a null base URL.
                    contentType.equals("DEFAULT_HTML", ignoreCase = true) ->
                        webView?.loadDataWithBaseURL(null, intent.getHtmlData(), "text/html", "utf-8", null)
                    else ->
                        webView?.loadUrl(it)
                }
            }
        }
    }

    /**
     * Turns on JavaScript and DOM storage, a wide viewport, file and content access and multiple
     * windows, and blocks mixed content on API 21 and later.
     */
    @SuppressLint("WrongConstant", "SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        webView.webViewClient = PopupWebViewClient()
        webView.webChromeClient = PopupChromeClient()
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = false
        settings.useWideViewPort = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.setSupportMultipleWindows(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
    }

    /**
     * A non-empty customTitle always wins; otherwise the given title is shown, and null clears the
     * text.
     */
    private fun updateTitle(title: String?) {
        titleView?.let {
            if (TextUtils.isEmpty(customTitle)) {
                it.text = title
            } else {
                it.text = customTitle
            }
        }
    }

    fun dispatchSchemeEvent(view: WebView?, url: String?) {
        if (schemeCallback != null && !schemes.isEmpty()) {
            for (scheme in schemes) {
                if (url!!.lowercase().startsWith(scheme.lowercase())) {
                    schemeCallback.notifyDataCallback(url, null)
                    return
                }
            }
        }
    }

    /**
     * Continue calls proceed on the handler. The negative button dismisses with code 7003 only
     * when the navigation bar is hidden and the SSL error's URL equals the main URL.
     */
    fun showSslErrorDialog(handler: SslErrorHandler?, error: SslError?) {
        val localization = GamebaseSystemInfo.getInstance().gamebaseLanguage

        SimpleAlertDialog.show(
            activity,
            localization.getLocalizedStringValue("ssl_error_popup_title"),
            localization.getLocalizedStringValue("ssl_error_popup_message"),
            localization.getLocalizedStringValue("common_continue_button"),
            DialogInterface.OnClickListener { _: DialogInterface, _: Int -> handler?.proceed() },
            localization.getLocalizedStringValue("common_negative_button"),
            DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                // error 일때만 실패
                if (!isNavigationBarShown && url == error?.url) {
                    val exception = GamebaseError.newError(
                        "com.pridalio.android.gamebase.webview.GamebasePopupWebView", 7003,
                        GamebaseException(
                            "WebViewBaseClient.onReceivedSslError", -1,
                            "SSL_ERROR : $error"
                        )
                    )
                    dismiss(exception)
                }
            }, false
        )
    }

    /**
     * The 38601 branch, on API 21 and later, turns the result code and intent into a URI array
     * with parseResult and clears the stored callback.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Logger.d("GamebasePopupWebView", "onActivityResult(" + requestCode + ", "
            + resultCode + ", " + (intent?.toString() ?: "null") + ")")
        if (requestCode == 38600) {
            if (uploadMessage == null && uploadCallback == null) {
                return
            }
            var result = if (intent == null || resultCode != Activity.RESULT_OK)
                null
            else
                intent.data
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val uri = Uri.parse("file://" + FileUriResolver.getPath(activity.applicationContext, result))
                if (uri != null) {
                    result = uri
                }
            }
            uploadMessage?.onReceiveValue(result)
            uploadMessage = null
            uploadCallback = null
        } else if (requestCode == 38601 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (filePathCallback == null) {
                return
            }
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            filePathCallback = null
        }
    }

    /**
     * Inverse of dpToPx with the same densityDpi / 160 ratio; for example, 144 px at 480 dpi gives
     * 48 dp.
     */
    fun pxToDp(px: Float, context: Context): Float {
        return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    fun dpToPx(dp: Float, context: Context): Float {
        return dp * (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
}
