/*
 * Hosts a web page in a WebView and keeps a navigation bar in step with it. onCreate registers the
 * close broadcast and reads WebViewParams from the launching Intent. It then applies them to the
 * layout, finds the views that updateTitle and updateBackButton read, and only after that installs
 * the WebView clients and loads the URL. Page events are forwarded to open hooks that subclasses
 * can override. A finished page refreshes the back button, and a received title refreshes the
 * title view. The close button, back and the broadcast all end in closeWithResult.
 */
package com.pridalio.android.gamebase

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler
import com.pridalio.android.gamebase.base.webview.WebViewParams

/**
 * The browser-style Gamebase web view: a WebView under a navigation bar (title, back and close
 * buttons) set up from the WebViewParams it was started with. It finishes with RESULT_OK when it is
 * closed, by its close button or by WebViewLauncher.closeWebView.
 */
@SuppressLint("SetJavaScriptEnabled")
open class GamebaseWebViewActivity : Activity() {
    private var webView: WebView? = null
    private var backButton: View? = null
    private var titleView: TextView? = null
    /**
     * Title taken from the params; when non-empty, updateTitle shows it instead of any page title.
     */
    private var customTitle: String? = null
    /**
     * Only the visibility of the on-screen back button depends on this; onBackPressed does not
     * read it, so the hardware back still walks page history.
     */
    private var backNavigationEnabled = true
    /**
     * Set from the params; while null, shouldOverrideUrlLoading returns false for every URL and
     * the WebView loads it itself.
     */
    private var protocolHandler: CustomSchemeHandler? = null

    /**
     * Registered in onCreate: ACTION_CLOSE_WEBVIEW finishes the screen with the result code it
     * carries.
     */
    protected val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, or one without the extra, closes with RESULT_OK.
            closeWithResult(intent?.getIntExtra(WebViewLauncher.EXTRA_CLOSE_RESULT_CODE, RESULT_OK) ?: RESULT_OK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val filter = IntentFilter(WebViewLauncher.ACTION_CLOSE_WEBVIEW)
        // From TIRAMISU on, the flag keeps the receiver from getting broadcasts sent by other
        // apps; earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }

        val params = WebViewParams(intent)
        // UNSPECIFIED is the fallback when the params carry no orientation.
        requestedOrientation = params.getScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        protocolHandler = params.getProtocolHandler()
        customTitle = params.getTitle()
        backNavigationEnabled = params.isBackButtonEnabled(true)

        setContentView(R.layout.activity_web_popup)
        // The views are found before the updateTitle and updateBackButton calls below, which read
        // these fields.
        webView = findViewById(R.id.webview)
        backButton = findViewById(R.id.back_button)
        titleView = findViewById(R.id.title_view)

        // Navigation bar: -1 keeps the layout's colour and height, 0 the layout's images.
        val navigationBar = findViewById<View>(R.id.navigation_bar)
        navigationBar.visibility = if (params.isNavigationBarVisible()) View.VISIBLE else View.GONE
        val navigationBarColor = params.getNavigationBarColor(-1)
        if (navigationBarColor != -1) {
            navigationBar.setBackgroundColor(navigationBarColor)
        }
        val navigationBarHeight = params.getNavigationBarHeight(-1)
        if (navigationBarHeight != -1) {
            // The height is given in dp and turned into pixels: 50 dp on a screen of density 2.0
            // gives 100 px.
            navigationBar.layoutParams.height = (navigationBarHeight * resources.displayMetrics.density).toInt()
        }
        val backIcon = params.getBackButtonImageResource(0)
        if (backIcon != 0) {
            findViewById<ImageView>(R.id.back_button_image).setImageResource(backIcon)
        }
        val closeIcon = params.getCloseButtonImageResource(0)
        if (closeIcon != 0) {
            findViewById<ImageView>(R.id.close_button_image).setImageResource(closeIcon)
        }
        // Goes through onBackPressed, so the on-screen button also steps back through history
        // before it closes.
        backButton?.setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.close_button).setOnClickListener { closeWithResult(RESULT_OK) }
        // With no custom title this sets null, so the bar stays blank until the page reports its
        // title.
        updateTitle(null)
        // Starts invisible, since the WebView has no history before its first load.
        updateBackButton()

        webView?.apply {
            // JavaScript, DOM storage and the forwarding client are set before any page is loaded.
            setupWebViewClient()
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    updateTitle(title)
                }
            }
            // This WebView setting is static, so it holds for every WebView in the process, not
            // only this one.
            WebView.setWebContentsDebuggingEnabled(params.isWebContentsDebuggingEnabled())
            // With no URL nothing is loaded and the page area stays empty.
            params.getUrl()?.let { loadUrl(it) }
        }
    }

    override fun onBackPressed() {
        val view = webView
        // Steps back in page history first; closes only when there is no page to return to or no
        // WebView.
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            closeWithResult(RESULT_OK)
        }
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(broadcastReceiver)
        } catch (e: IllegalArgumentException) {
            // Already unregistered, as ImageNoticeActivity does in its onCreate.
        }
        super.onDestroy()
    }

    /**
     * URLs of the user's schemes reach the scheme callback; gamebase:// URLs go to the protocol
     * handler, and true means it handled the URL.
     */
    open fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
        Logger.d(TAG, "shouldOverrideUrlLoading($url)")
        if (url == null) {
            return false
        }
        // Each non-null URL reaches the user scheme callback before the handler decides, whether
        // or not the handler then claims it.
        Gamebase.WebView.launcher.processUserSchemeEvent(webView, url)
        return protocolHandler?.shouldHandleCustomScheme(this, webView, url) ?: false
    }

    open fun onWebViewReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.w(TAG, "onReceivedError($errorCode, $description, $failingUrl)")
    }

    open fun onWebViewReceivedHttpError(webView: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        Logger.w(TAG, "onReceivedHttpError(${request?.url}, ${errorResponse?.statusCode})")
    }

    open fun onWebViewPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        Logger.d(TAG, "onPageStarted($url)")
    }

    open fun onWebViewPageFinished(webView: WebView?, url: String?) {
        Logger.d(TAG, "onPageFinished($url)")
        // A finished load may have added history, so the back button is shown or hidden again.
        updateBackButton()
    }

    /**
     * Routes this WebView's page events to the open members above.
     */
    protected fun WebView.setupWebViewClient() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                this@GamebaseWebViewActivity.shouldOverrideUrlLoading(view, url)

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) =
                onWebViewReceivedError(view, errorCode, description, failingUrl)

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) =
                onWebViewReceivedHttpError(view, request, errorResponse)

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) =
                onWebViewPageStarted(view, url, favicon)

            override fun onPageFinished(view: WebView?, url: String?) =
                onWebViewPageFinished(view, url)
        }
    }

    /**
     * The result is set before finish so the starting activity receives it in onActivityResult.
     */
    private fun closeWithResult(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    private fun updateBackButton() {
        // INVISIBLE rather than GONE, so the button keeps its space in the bar.
        backButton?.visibility =
            if (backNavigationEnabled && webView?.canGoBack() == true) View.VISIBLE else View.INVISIBLE
    }

    private fun updateTitle(title: String?) {
        // Example: customTitle "Notice" with page title "Home" shows "Notice"; with customTitle
        // null or "" it shows "Home".
        titleView?.text = if (TextUtils.isEmpty(customTitle)) title else customTitle
    }

    companion object {
        private const val TAG = "GamebaseWebViewActivity"
    }
}
