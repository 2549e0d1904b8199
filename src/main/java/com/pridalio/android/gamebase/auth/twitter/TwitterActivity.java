/*
 * Runs the Twitter OAuth web login inside a WebView and returns the outcome to the calling
 * activity as a result code plus extras. onCreate reads the login URL, OAuth token and flags from
 * the starting intent, prepares the views, and loads the login page with the token appended. As
 * each page finishes, the code looks for either an "oauth_verifier" query parameter or, in PIN
 * mode, a PIN read by injected JavaScript; either one ends the activity with RESULT_SUCCESS. Back,
 * the close button and a "denied" redirect end it with RESULT_CANCELED, and main-frame load errors
 * other than on the callback URL end it with RESULT_ERROR.
 */
package com.pridalio.android.gamebase.auth.twitter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;

import java.net.URI;
import java.net.URISyntaxException;

public class TwitterActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    private View closeButton;
    private TextView titleView;

    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    /**
     * Kept after the load so the cancel and error results can report which URL the login started
     * from.
     */
    private String loginUrl;
    /**
     * Copied from the starting intent in onCreate and only read afterwards. usingPinCode decides
     * how checkPageForVerifier looks for the result.
     */
    private boolean debugMode;
    private boolean clearSession;
    private boolean usingPinCode;

    private void bindProgressBar() {
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
    }

    private void initTitleView() {
        titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText("Twitter Login");
    }

    /**
     * JavaScript must be enabled for the PIN-reading script injected by checkPageForVerifier and
     * for the twitterJsInterface bridge. Wide viewport together with overview mode scales the page
     * to fit the screen.
     */
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webViewClient = new TwitterWebViewClient();
        webChromeClient = new ProgressWebChromeClient();

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
    }

    /**
     * A back press finishes with RESULT_CANCELED instead of moving back through the WebView
     * history.
     */
    @Override
    public void onBackPressed() {
        cancelLogin();
    }

    /**
     * Reads the extras "twitterLoginUrl", "oAuthToken", "isDebugMode", "shouldClearSession" and
     * "isUsingPinCode"; missing booleans default to false. Every view, including progressBar, is
     * bound before loadUrl, because the WebView clients touch them in their callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_twitter_layout);

        Intent intent = getIntent();
        String twitterLoginUrl = intent.getStringExtra("twitterLoginUrl");
        String oAuthToken = intent.getStringExtra("oAuthToken");
        debugMode = intent.getBooleanExtra("isDebugMode", false);
        clearSession = intent.getBooleanExtra("shouldClearSession", false);
        usingPinCode = intent.getBooleanExtra("isUsingPinCode", false);

        initTitleView();
        initCloseButton();
        initWebView();
        enableWebDebugging(debugMode);
        addPinCodeInterface(webView);
        bindProgressBar();

        // Cookies are cleared before the load, so the login page is not meant to see a session
        // left from an earlier login.
        if (clearSession) {
            clearCookies();
        }

        loginUrl = buildLoginUrl(twitterLoginUrl, oAuthToken);
        Logger.d("TwitterActivity", "Twitter Login URL: " + loginUrl);
        webView.loadUrl(loginUrl);
    }

    /**
     * Returns the verifier under "oAuthVerifier". The PIN path uses the same RESULT_SUCCESS code
     * with a "pinCode" extra instead, so the caller tells the two apart by which extra is present.
     */
    private void finishWithVerifier(String oAuthVerifier) {
        Intent intent = new Intent();
        intent.putExtra("oAuthVerifier", oAuthVerifier);
        finishWithResult(TwitterConstants.RESULT_SUCCESS, intent);
    }

    private void initCloseButton() {
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelLogin();
            }
        });
    }

    private void finishWithPinCode(String pinCode) {
        Intent intent = new Intent();
        intent.putExtra("pinCode", pinCode);
        finishWithResult(TwitterConstants.RESULT_SUCCESS, intent);
    }

    /**
     * A base URL with no query gains "?oauth_token=<token>", and one that already has a query
     * gains "&oauth_token=<token>". Uri.Builder percent-encodes the token value.
     */
    private String buildLoginUrl(String twitterLoginUrl, String oAuthToken) {
        Uri.Builder uriBuilder = Uri.parse(twitterLoginUrl).buildUpon();
        uriBuilder.appendQueryParameter("oauth_token", oAuthToken);
        return uriBuilder.build().toString();
    }

    /**
     * Reached from the close button, a back press and a denied redirect. The result carries the
     * starting URL under "loginUrl".
     */
    private void cancelLogin() {
        Intent intent = new Intent();
        intent.putExtra("loginUrl", loginUrl);
        finishWithResult(TwitterConstants.RESULT_CANCELED, intent);
    }

    /**
     * Exposes TwitterGetPinCodeJavaScriptInterface to page scripts as window.twitterJsInterface.
     * The injected PIN script calls its annotated getPinCode method.
     */
    private void addPinCodeInterface(WebView webView) {
        webView.addJavascriptInterface(new TwitterGetPinCodeJavaScriptInterface(), "twitterJsInterface");
    }

    /**
     * WebView content debugging exists only from KitKat, so on older versions the debug flag has
     * no effect here. setWebContentsDebuggingEnabled is static, so it applies to every WebView in
     * the app process.
     */
    private void enableWebDebugging(boolean isDebugMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.d("TwitterActivity", "Set WebView Debugging(" + (isDebugMode ? "true" : "false") + ")");
            WebView.setWebContentsDebuggingEnabled(isDebugMode);
        }
    }

    /**
     * errorCode is a WebViewClient ERROR_ constant passed on by reportReceivedError. It and the
     * message are wrapped in a GamebaseException, which is serialized to JSON under "error" next
     * to "loginUrl".
     */
    private void finishWithError(int errorCode, String errorMessage) {
        GamebaseException gamebaseException = new GamebaseException(
                "com.pridalio.android.gamebase.auth.twitter.TwitterActivity", errorCode, errorMessage);
        Intent intent = new Intent();
        intent.putExtra("error", gamebaseException.toJsonString());
        intent.putExtra("loginUrl", loginUrl);
        finishWithResult(TwitterConstants.RESULT_ERROR, intent);
    }

    /**
     * Every exit path ends here, so the result is always set before finish() hands it back to the
     * caller.
     */
    private void finishWithResult(int resultCode, Intent resultIntent) {
        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * In PIN mode, a script reads the text of the element matched by "#oauth_pin > p > kbd >
     * code", or null when that element is absent, and passes it to getPinCode. The answer arrives
     * later through the bridge. Otherwise the finished URL itself is searched for oauth_verifier,
     * and a match hides the page and finishes.
     */
    private void checkPageForVerifier(WebView view, String url) {
        if (usingPinCode) {
            view.loadUrl("javascript:" +
                    "window.twitterJsInterface.getPinCode(" +
                    "(function() { var ele_code = document.querySelector('#oauth_pin > p > kbd > code'); " +
                    "if(ele_code === null) return null; " +
                    "var code = ele_code.innerHTML; " +
                    "return code;" +
                    "})()" +
                    ")");
        } else {
            String verifier = extractVerifier(url);
            if (verifier != null) {
                view.setVisibility(View.INVISIBLE);
                finishWithVerifier(verifier);
            }
        }
    }

    /**
     * Returns null when the URL has no oauth_verifier parameter, which checkPageForVerifier treats
     * as no result yet.
     */
    private String extractVerifier(String urlString) {
        Uri uri = Uri.parse(urlString);
        return uri.getQueryParameter("oauth_verifier");
    }

    /**
     * Lollipop added the asynchronous removeAllCookies, whose completion callback here only logs
     * the outcome. Older versions need CookieSyncManager created before the synchronous
     * removeAllCookie call.
     */
    @SuppressWarnings("deprecation")
    private void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    Logger.d("TwitterActivity", "aBoolean : " + aBoolean);
                }
            });
        } else {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        }
    }

    /**
     * Mirrors page load progress, from 0 to 100, onto the progress bar. onPageStarted and
     * onPageFinished toggle its visibility.
     */
    private class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Text that is empty, "undefined" or "null" means the page holds no PIN, so the page is shown
     * for the user to continue. Any other value finishes the activity with that PIN.
     */
    private class TwitterGetPinCodeJavaScriptInterface {
        @JavascriptInterface
        public void getPinCode(String pinCode) {
            if (TextUtils.isEmpty(pinCode) || pinCode.equalsIgnoreCase("undefined") ||
                    pinCode.equalsIgnoreCase("null")) {
                // JavaScript interface methods are called on a WebView background thread, so
                // showing the view is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                if (pinCode.length() > 0) {
                    Logger.d("TwitterActivity", "Twitter pinCode received");
                    webView.setVisibility(View.INVISIBLE);
                    finishWithPinCode(pinCode);
                }
            }
        }
    }

    /**
     * Drives the flow from page events. Each start hides the page and shows progress, each finish
     * checks for a result, a denied redirect cancels, and load errors finish with an error.
     */
    private class TwitterWebViewClient extends WebViewClient {

        /**
         * Maps the WebViewClient error constant to a name and a message for the log and the error
         * result. For example, ERROR_TIMEOUT with description "x" gives "[ERROR_TIMEOUT(-8)]
         * Connection timed out(x)". Codes not listed become ERROR_NOT_DEFINED.
         */
        private void reportReceivedError(final int errorCode, final String description, final String failingUrl) {
            String errCodeMessage;
            String errDefine;
            switch (errorCode) {
                case WebViewClient.ERROR_AUTHENTICATION:
                    errDefine = "ERROR_AUTHENTICATION";
                    errCodeMessage = "User authentication failed on server";
                    break;
                case WebViewClient.ERROR_BAD_URL:
                    errDefine = "ERROR_BAD_URL";
                    errCodeMessage = "Malformed URL";
                    break;
                case WebViewClient.ERROR_CONNECT:
                    errDefine = "ERROR_CONNECT";
                    errCodeMessage = "Failed to connect to the server";
                    break;
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    errDefine = "ERROR_FAILED_SSL_HANDSHAKE";
                    errCodeMessage = "Failed to perform SSL handshake";
                    break;
                case WebViewClient.ERROR_FILE:
                    errDefine = "ERROR_FILE";
                    errCodeMessage = "Generic file error";
                    break;
                case WebViewClient.ERROR_FILE_NOT_FOUND:
                    errDefine = "ERROR_FILE_NOT_FOUND";
                    errCodeMessage = "File not found";
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    errDefine = "ERROR_HOST_LOOKUP";
                    errCodeMessage = "Server or proxy hostname lookup failed";
                    break;
                case WebViewClient.ERROR_IO:
                    errDefine = "ERROR_IO";
                    errCodeMessage = "Failed to read or write to the server";
                    break;
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    errDefine = "ERROR_PROXY_AUTHENTICATION";
                    errCodeMessage = "User authentication failed on proxy";
                    break;
                case WebViewClient.ERROR_REDIRECT_LOOP:
                    errDefine = "ERROR_REDIRECT_LOOP";
                    errCodeMessage = "Too many redirects";
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    errDefine = "ERROR_TIMEOUT";
                    errCodeMessage = "Connection timed out";
                    break;
                case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                    errDefine = "ERROR_TOO_MANY_REQUESTS";
                    errCodeMessage = "Too many requests during this load";
                    break;
                case WebViewClient.ERROR_UNKNOWN:
                    errDefine = "ERROR_UNKNOWN";
                    errCodeMessage = "Generic error";
                    break;
                case WebViewClient.ERROR_UNSAFE_RESOURCE:
                    errDefine = "ERROR_UNSAFE_RESOURCE";
                    errCodeMessage = "Resource load was canceled by Safe Browsing";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                    errDefine = "ERROR_UNSUPPORTED_AUTH_SCHEME";
                    errCodeMessage = "Unsupported authentication scheme (not basic or digest)";
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    errDefine = "ERROR_UNSUPPORTED_SCHEME";
                    errCodeMessage = "Unsupported URI scheme";
                    break;
                default:
                    errDefine = "ERROR_NOT_DEFINED";
                    errCodeMessage = "Not defined in WebViewClient.java";
                    break;
            }

            String errorLog =
                    "[" + errDefine + "(" + errorCode + ")] " +
                            errCodeMessage + "(" + (description == null ? "null" : description) + ")";
            Logger.w("TwitterActivity",
                    "onReceivedError(" + (failingUrl != null ? failingUrl : "null") + "): " + errorLog);

            // An error on the login callback URL only hides the page instead of failing the login.
            if (failingUrl != null && failingUrl.startsWith("gamebase://twitterLoginCallback")) {
                webView.setVisibility(View.INVISIBLE);
            } else {
                finishWithError(errorCode, errorLog);
            }
        }

        /**
         * On API 23 and later, the platform calls the WebResourceRequest overload below instead.
         * That overload does not call super, whose default would forward main-frame errors here,
         * so each error is reported once.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            reportReceivedError(errorCode, description, failingUrl);
        }

        /**
         * Hides the progress bar and checks the finished page. The activity's webView is the only
         * WebView this client is attached to.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            checkPageForVerifier(webView, url);
        }

        /**
         * Each navigation hides the page. Only getPinCode, on the PIN path, makes it visible
         * again.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            Logger.d("TwitterActivity", "onPageStarted(" + url + ")");
        }

        /**
         * Returning false lets the WebView load the URL itself. For a denied URL, checkDenied has
         * already called cancelLogin, so the activity is finishing anyway; other URLs get the
         * default decision.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean denied = checkDenied(url);
            if (denied) {
                return false;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the page itself ends the login; a failing image or script of it does not.
            if (request != null && !request.isForMainFrame()) {
                return;
            }

            // A null request still reaches reportReceivedError, with the failing URL given as the
            // text "null".
            String failingUrl = request != null && request.getUrl() != null ? request.getUrl().toString() : "null";
            reportReceivedError(error.getErrorCode(), String.valueOf(error.getDescription()), failingUrl);
        }

        /**
         * Called from API 24 on. It delegates to the string overload so both API levels share the
         * denied check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * Scans each &-separated query pair for one that starts with "denied"; for example,
         * "oauth_token=t&denied=d" matches on its second pair. A match cancels the login as a side
         * effect. A URL that fails to parse is logged and treated as not denied.
         */
        private boolean checkDenied(String url) {
            try {
                URI uri = new URI(url);
                final String query = uri.getQuery();
                if (query == null || query.isEmpty()) {
                    return false;
                }

                final String[] queries = query.split("&");
                for (String q : queries) {
                    if (q.startsWith("denied")) {
                        cancelLogin();
                        return true;
                    }
                }
            } catch (URISyntaxException e) {
                Logger.e("TwitterActivity", "Error is occured when twitter logged-in process.(" + e.toString() + ")");
            }

            return false;
        }
    }
}
