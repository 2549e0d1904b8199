package com.pridalio.android.gamebase.imagenotice

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseWebViewActivity
import com.pridalio.android.gamebase.R
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.util.CoroutineLauncher
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.imagenotice.data.ImageNoticeInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class ImageNoticeActivity : GamebaseWebViewActivity() {

    /**
     * Looked up by sessionIndex in onCreate; the timeout coroutine reads its timeoutMs with !!, so
     * the helper's configuration map needs an entry for this session before a page is shown.
     */
    private var configuration: ImageNoticeConfiguration? = null
    /**
     * JSON for the pages still to show after this one; closeWithResult parses it to decide between
     * handing on a new session bundle and releasing the session.
     */
    private var restPageInfo: String? = null
    /**
     * When true, a "custom" click also closes every notice through closeWithException(null) after
     * the event callback runs.
     */
    private var autoClose = false
    /**
     * Stays -1 until read from the intent; it is the key into ImageNoticeHelper's configuration,
     * active activity and event callback maps.
     */
    private var sessionIndex = -1L
    private var footerHeight = 0
    private var pageInfo: ImageNoticeInfo.PageInfo? = null
    private var timeoutJob: Job? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are also passed on to Gamebase so its own handlers see them.
        Gamebase.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back behaves like a dismiss link: it moves on to the remaining pages or releases the
     * session.
     */
    override fun onBackPressed() = closeWithResult()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Re-inflating the layout creates a new web view, so the page is parsed and loaded again
        // from the intent with the stored footer height; this also restarts the load timeout.
        setContentView(R.layout.activity_image_notice)

        intent.getStringExtra("imageNoticeCurrentPageInfo")?.also { currentPageInfo ->
            showImageNoticeWebView(currentPageInfo, footerHeight)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drop the receiver that the base activity registers.
        unregisterReceiver(broadcastReceiver)

        setContentView(R.layout.activity_image_notice)

        sessionIndex = intent.getLongExtra("sessionIndex", -1)
        footerHeight = intent.getIntExtra("imageFooterHeight", 0)
        // Read before the page is shown because the timeout started in showImageNoticeWebView
        // depends on it.
        configuration = ImageNoticeHelper.configurationMap.get()[sessionIndex]
        ImageNoticeHelper.activeActivityMap.get()[sessionIndex] = this


        restPageInfo = intent.getStringExtra("imageNoticeRestPageInfo")
        autoClose = intent.getBooleanExtra("autoCloseByCustomScheme", false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                val parentSystemUiVisibility = intent.getIntExtra("parentActivitySystemUiVisibility", -1)
                // -1 means the parent sent no flags; otherwise the parent's system UI flags are
                // carried onto this window, and any exception is ignored.
                if (parentSystemUiVisibility != -1) {
                    window.decorView.systemUiVisibility += parentSystemUiVisibility
                }

            } catch (ignored: Exception) {
            }
        }

        // Without page JSON in the intent nothing is loaded and no timeout starts.
        intent.getStringExtra("imageNoticeCurrentPageInfo")?.also { currentPageInfo ->
            showImageNoticeWebView(currentPageInfo, footerHeight)
        }
    }

    override fun onDestroy() {
        cancelTimeoutJob()
        super.onDestroy()
    }

    override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
        Logger.d("ImgageNoticeHelper", "shouldOverrideUrlLoading($url)")

        val urlBundle = ImageNoticeUrl(url)
        when {
            urlBundle == ImageNoticeUrl("gamebase://dismiss") -> {
                closeWithResult()
            }
            urlBundle == ImageNoticeUrl("gamebase://imagenotice?action=nevershowtoday") -> {
                pageInfo?.imageNoticeId?.also {
                    // An id of -1 stands for no id, so nothing is disabled, but the notice still
                    // closes.
                    if (it != -1L) {
                        ImageNoticeHelper.disableNotice(it)
                    }
                }
                closeWithResult()
            }
            urlBundle == ImageNoticeUrl("gamebase://imagenotice?action=click") -> {
                pageInfo?.let { pageInfo ->
                    if (!pageInfo.clickScheme.isNullOrEmpty() && pageInfo.clickType != null) {
                        when (pageInfo.clickType) {
                            "openUrl" -> {
                                // http(s) links open in the Gamebase web view, any other scheme is started as an intent.
                                val uriBundle = ImageNoticeUrl(pageInfo.clickScheme)
                                if (uriBundle.scheme.equals("https", true) || uriBundle.scheme.equals("http", true)) {
                                    Gamebase.WebView.showWebView(this@ImageNoticeActivity, pageInfo.clickScheme)
                                } else {
                                    try {
                                        // The link is parsed as an intent URI; adding the
                                        // browsable category and clearing component and selector
                                        // means the URI cannot name a specific component, so the
                                        // system resolves any activity that handles it.
                                        val intent = Intent.parseUri(pageInfo.clickScheme, Intent.URI_INTENT_SCHEME)
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                        intent.component = null
                                        intent.selector = null
                                        startActivity(intent)
                                    } catch (activityNotFound: Exception) {
                                        activityNotFound.printStackTrace()
                                        Logger.w("ImgageNoticeHelper", "Can't start activity : ${pageInfo.clickScheme}\n${activityNotFound.message}")
                                    }
                                }
                            }
                            "custom" -> {
                                // The session's callback, if one is registered, gets the raw click
                                // scheme; this activity itself is not finished here.
                                ImageNoticeHelper.eventCallbackMap.get()[sessionIndex]?.onCallback(pageInfo.clickScheme, null)

                                if (autoClose) {
                                    ImageNoticeHelper.closeWithException(null)
                                }
                            }
                        }
                    }
                }
            }
            else -> return super.shouldOverrideUrlLoading(webView, url)
        }

        // Returning true tells the web view the gamebase link was handled; all other URLs went to
        // the base class.
        return true
    }

    override fun onWebViewReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.w("ImgageNoticeHelper", "onWebViewReceivedError\nURL : $failingUrl\nErrorCode : $errorCode\nDescription : $description")
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onWebViewReceivedHttpError(webView: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            val path = request.url.toString()
            // Only an HTTP error for the notice page itself closes it; errors for other requests
            // are ignored.
            if (path == pageInfo?.path) {
                Logger.w("ImgageNoticeHelper", "onWebViewReceivedHttpError\nURL : ${request.url}\nStatusCode : ${errorResponse?.statusCode?.toString()}")
                closeWithResult()
            }
        }
    }

    override fun onWebViewPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        // Loading has begun, so the timeout no longer applies; the field keeps the cancelled job
        // until it is replaced or cleared.
        timeoutJob?.cancel()
        super.onWebViewPageStarted(webView, url, favicon)
    }

    override fun onWebViewPageFinished(webView: WebView?, url: String?) {
        super.onWebViewPageFinished(webView, url)
        // One-shot: after the first finished page, the software layer is applied one second later
        // and the flag is cleared, so later pages take the immediate path in
        // showImageNoticeWebView.
        if (ImageNoticeHelper.legacyApiFlag) {
            CoroutineLauncher.launchOn(Dispatchers.Main) {
                delay(1000)
                findViewById<WebView>(R.id.view_image_notice_webview)?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }

            ImageNoticeHelper.legacyApiFlag = false
        }
    }

    private fun showImageNoticeWebView(currentPageInfo: String, imageFooterHeight: Int) {
        // A parse that yields null leaves the screen empty and starts no timeout.
        pageInfo = JsonUtil.fromJson(currentPageInfo, ImageNoticeInfo.PageInfo::class.java)
        pageInfo?.also { currentPage ->
            ImageNoticeHelper.adjustGuidelines(this, currentPage.imageInfo.width, currentPage.imageInfo.height, imageFooterHeight)
            findViewById<WebView>(R.id.view_image_notice_webview)?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(Gamebase.isDebugMode())
                }

                setupWebViewClient()
                setBackgroundColor(Color.TRANSPARENT)
                settings.apply {
                    useWideViewPort = false
                }

                // Before Jelly Bean, scrollbars are turned off and the software layer is set right
                // away unless legacyApiFlag defers it to onWebViewPageFinished.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    setScrollbarFadingEnabled(false)
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    if (!ImageNoticeHelper.legacyApiFlag) {
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    }
                }

                Logger.v("ImgageNoticeHelper", "ImageNoticeActivity.loadUrl(${currentPage.path})")
                loadUrl(currentPage.path)

                // Cancelled once the page starts loading; otherwise the notices close with an error.
                timeoutJob?.cancel()
                timeoutJob = CoroutineLauncher.launch {
                    try {
                        // The inner delay is twice the limit, so the block always times out unless
                        // cancelled first: with timeoutMs 5000, the timeout fires at 5 s and every
                        // notice closes with error 6901; any other exception gives 6999.
                        withTimeout(configuration!!.timeoutMs) {
                            delay(configuration!!.timeoutMs * 2)
                        }
                    } catch (timeout: TimeoutCancellationException) {
                        closeImageNoticesWithMainDispatcher(GamebaseError.newError("com.pridalio.android.gamebase.launching.ImgageNoticeHelper", 6901, timeout))
                    } catch (e: Exception) {
                        closeImageNoticesWithMainDispatcher(GamebaseError.newError("com.pridalio.android.gamebase.launching.ImgageNoticeHelper", 6999, e))
                    }
                }
            }
        }
    }

    /**
     * Runs the close on the main thread, whatever dispatcher the timeout coroutine uses.
     */
    private suspend fun closeImageNoticesWithMainDispatcher(exception: GamebaseException) {
        withContext(Dispatchers.Main) {
            ImageNoticeHelper.closeWithException(exception)
        }
    }

    /**
     * Both branches set RESULT_OK. With pages left, the extras carry a new session bundle built
     * from the same index and footer height plus keepActivityAlive=true; with none, the session is
     * released here.
     */
    private fun closeWithResult() {
        cancelTimeoutJob()

        Intent().apply {
            val pageInfoList = ImageNoticeHelper.parsePageInfoList(restPageInfo)
            if (pageInfoList.isNotEmpty()) {
                ImageNoticeHelper.buildSessionBundle(sessionIndex, footerHeight, pageInfoList).also {
                    it.putBoolean("keepActivityAlive", true)
                    putExtras(it)
                }
            } else {
                ImageNoticeHelper.releaseSession(sessionIndex)
            }
            setResult(Activity.RESULT_OK, this)
        }

        finish()
    }

    /**
     * Clearing the field makes later calls no-ops.
     */
    private fun cancelTimeoutJob() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

}
