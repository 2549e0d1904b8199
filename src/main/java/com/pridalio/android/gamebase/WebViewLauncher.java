/*
 * Opens URLs either in the device's browser app or in in-app web views, and tracks which views are
 * open so that results and close requests reach the right one. showWebView validates the URL and
 * registers the gamebase protocol handlers. It then either starts a browser-style activity for a
 * result, keeping that view's callbacks in fields, or creates a popup view that keeps its own. A
 * stack of styles records the open views, newest on top, and onActivityResult, closeWebView and
 * onClosePostProcess all act on its top entry. Opening any view while a browser-style view is on
 * top closes that view first and reports error 7999.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.util.StringUtil;
import com.pridalio.android.gamebase.base.web.WebProtocolHandler;
import com.pridalio.android.gamebase.base.webview.WebViewParams;
import com.pridalio.android.gamebase.protocol.DismissProtocol;
import com.pridalio.android.gamebase.protocol.GetUserIdProtocol;
import com.pridalio.android.gamebase.protocol.GoBackProtocol;
import com.pridalio.android.gamebase.protocol.OpenBrowserProtocol;
import com.pridalio.android.gamebase.protocol.TermsCloseProtocol;
import com.pridalio.android.gamebase.webview.GamebasePopupWebView;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.json.JSONObject;

/**
 * @hide
 * <p>
 * Class for handling the {@link GamebaseWebView}.
 * Using this class, you can open a {@link GamebaseWebViewActivity}.
 * </p>
 */
final class WebViewLauncher {

    /**
     * Action of the broadcast that closeWebView sends to ask an open browser-style view to close;
     * the extra below carries the result code, which is always RESULT_OK here.
     */
    public static final String ACTION_CLOSE_WEBVIEW = "broadcast_receiver_intent_filter_close_webview";
    public static final String EXTRA_CLOSE_RESULT_CODE = "broadcast_close_webview_result_code";

    private static final String TAG = "GamebaseWebView";
    /**
     * Only results that come back with this request code are handled as browser-style results,
     * while the top popup receives every result.
     */
    private static final int REQUEST_CODE_WEBVIEW = 38290;

    // Web view styles: 0 is BROWSER, 1 is POPUP
    private static final int STYLE_BROWSER = 0;
    private static final int STYLE_POPUP = 1;

    /**
     * These callbacks belong only to the open browser-style view, since popups hold their own;
     * onClosePostProcess clears all three once that view's result is handled.
     */
    private GamebaseCallback onCloseCallback = null;
    private List<String> userSchemes = null;
    private GamebaseDataCallback<String> onSchemeEvent = null;
    /**
     * Popup views in the order they were opened, one for each popup entry in webViewStyles, so the
     * top popup matches the top popup style.
     */
    private Stack<GamebasePopupWebView> popupWebViews = new Stack<>();

    /**
     * A browser entry stays here until its activity result arrives, while a popup entry is popped
     * as soon as closeWebView closes it.
     */
    private Stack<Integer> webViewStyles = new Stack<>();

    /**
     * Results still due from browser views that a newer view replaced; they are not the open view's.
     */
    private int replacedBrowserResults = 0;

    /**
     * Returns null for a usable url, else a 7001 error, which is also sent to the internal report
     * when the activity helper and its report exist.
     */
    private GamebaseException validateUrl(final String url, final GamebaseWebViewConfiguration webViewConfiguration) {
        try {
            URI.create(url);

            // An empty url goes through the same catch path as a url that URI.create rejects, such
            // as null.
            if (StringUtil.isNullOrEmpty(url)) {
                throw new IllegalArgumentException("'url' is null or empty!");
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Substitutes the text "null" so that the log and the error message never hold a null
            // url.
            String urlValue = (url != null ? url : "null");

            Logger.w(TAG, "Invalid URL(" + urlValue + ") : " + e.getMessage());
            GamebaseException exception = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseWebView", 7001, urlValue, e);

            GamebaseActivityHelper activityHelper = GamebaseActivityHelper.getInstance();
            if (activityHelper != null) {
                GamebaseInternalReport internalReport = activityHelper.getInternalReport();
                if (internalReport != null) {
                    internalReport.reportOpenWebView(url, webViewConfiguration, exception);
                }
            }

            return exception;
        }

        return null;
    }

    public void openWebBrowser(final Activity activity, final String url) {

        // An invalid url ends the call silently; unlike showWebView, no callback is told.
        GamebaseException exception = validateUrl(url, null);
        if (exception != null) {
            return;
        }

        if (activity == null) {
            Logger.w(TAG, "activity should not be null!");
            return;
        }

        try {
            final Uri uri = Uri.parse(url);

            if (uri != null) {

                Logger.d(TAG, String.format("openWebBrowser : %s", url));
                final Intent browserTask = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // ActivityNotFoundException, thrown when no app can handle the URL, is caught
                // below and only logged.
                activity.startActivity(browserTask);

            } else {
                Logger.w(TAG, String.format("scheme Syntax exception : %s", url));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, String.format("Exception : %s", e.getMessage()));
        }
    }

    public void showWebView(Activity activity, String url, GamebaseWebViewConfiguration webViewConfiguration, GamebaseCallback onCloseCallback, List<String> userSchemes, GamebaseDataCallback<String> onSchemeEvent) {

        // On a bad url the caller's onCloseCallback receives the 7001 error and nothing opens.
        GamebaseException exception = validateUrl(url, webViewConfiguration);

        if (exception != null) {
            if (onCloseCallback != null) {
                onCloseCallback.onCallback(exception);
            }

            return;
        }

        // Register the web protocols
        WebProtocolHandler protocolManager = new WebProtocolHandler();
        // Each protocol is keyed by the scheme gamebase and a command name, and the handler
        // reaches the view through params.
        protocolManager.setProtocol("gamebase", "dismiss", new DismissProtocol());
        protocolManager.setProtocol("gamebase", "goback", new GoBackProtocol());
        protocolManager.setProtocol("gamebase", "getuserid", new GetUserIdProtocol());
        protocolManager.setProtocol("gamebase", "openbrowser", new OpenBrowserProtocol());
        protocolManager.setProtocol("gamebase", "termsclose", new TermsCloseProtocol());

        WebViewParams params = new WebViewParams(activity, GamebaseWebViewActivity.class);
        params.setProtocolHandler(protocolManager);
        params.setUrl(url);

        // Without a configuration the view opens as browser style with default params.
        int webViewStyle = STYLE_BROWSER;

        if (webViewConfiguration != null) {
            params.setTitle(webViewConfiguration.getTitleText());
            params.setScreenOrientation(webViewConfiguration.getScreenOrientation());
            params.setNavigationBarColor(webViewConfiguration.getNavigationBarColor());
            params.setNavigationBarHeight(webViewConfiguration.getNavigationBarHeight());
            params.setBackButtonVisible(webViewConfiguration.isBackButtonVisible());
            params.setBackButtonImageResource(webViewConfiguration.getBackButtonImageResource());
            params.setCloseButtonImageResource(webViewConfiguration.getCloseButtonImageResource());
            params.setDebugMode(Gamebase.isDebugMode());
            params.setPopupCalcRule(webViewConfiguration.getPopupCalcRule());
            params.setPopupWidthRatio(webViewConfiguration.getPopupWidthRatio());
            params.setPopupHeightRatio(webViewConfiguration.getPopupHeightRatio());
            params.setPopupWidthDp(webViewConfiguration.getPopupWidthDp());
            params.setPopupHeightDp(webViewConfiguration.getPopupHeightDp());
            params.setNavigationBarVisible(webViewConfiguration.isNavigationBarVisible());

            webViewStyle = webViewConfiguration.getStyle();
        }

        // check webViewStyle
        if (!webViewStyles.isEmpty() && webViewStyles.peek() == STYLE_BROWSER) {

            GamebaseException openedWebViewStyleException = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebaseWebView", 7999, "openedWebViewStyle is 'BROWSER'");

            // Order matters: the broadcast closes the old view, onClosePostProcess pops its entry
            // and tells its callback 7999 before the fields are overwritten, and the counter makes
            // onActivityResult drop the closed activity's late result.
            closeWebView(activity);
            onClosePostProcess(openedWebViewStyleException.getCode());
            replacedBrowserResults++;

            // These extras only describe the new view for the internal report; a failed put leaves
            // them partial and does not stop the open.
            JSONObject extras = new JSONObject();
            try {
                extras.put("newWebViewUrl", url);
                extras.put("newWebViewIntent", params.toString());
                if (webViewStyle == STYLE_BROWSER) {
                    extras.put("newWebViewStyle", "GamebaseWebViewStyle.BROWSER");
                } else if (webViewStyle == STYLE_POPUP) {
                    extras.put("newWebViewStyle", "GamebaseWebViewStyle.POPUP");
                } else {
                    extras.put("newWebViewStyle", webViewStyle + "");
                }

                if (webViewConfiguration != null) {
                    extras.put("newGamebaseWebViewConfiguration", webViewConfiguration.toJsonString());
                }
            } catch (Exception e) {
            }

            Logger.w(TAG, "openedWebViewStyle is 'BROWSER'");
            GamebaseInternalReportKt.reportInternal("GamebaseWebView.showWebView", "openedWebViewStyle is 'BROWSER'", openedWebViewStyleException, extras);
        }

        // Pushed before the view opens, so the top of the stack is always the newest view.
        webViewStyles.push(webViewStyle);

        if (webViewStyle == STYLE_BROWSER) {

            // Any earlier browser callbacks were already fired and cleared by the replacement
            // above, so overwriting them loses nothing.
            this.onCloseCallback = onCloseCallback;
            this.userSchemes = normalizeSchemes(userSchemes);
            this.onSchemeEvent = onSchemeEvent;

            activity.startActivityForResult(params, REQUEST_CODE_WEBVIEW);

        } else if (webViewStyle == STYLE_POPUP) {

            // A popup carries its own callbacks, so several popups can be open at once, each
            // pushed onto popupWebViews.
            GamebasePopupWebView popupWebView = new GamebasePopupWebView(activity, params, onCloseCallback, normalizeSchemes(userSchemes), onSchemeEvent);
            popupWebViews.push(popupWebView);

        }
    }

    private List<String> normalizeSchemes(List<String> userSchemes) {
        List<String> userSchemeList = new ArrayList();
        if (userSchemes != null) {
            Set<String> uniques = new HashSet();

            for (final String scheme : userSchemes) {
                if (!StringUtil.isNullOrEmpty(scheme)) {
                    uniques.add(scheme.toLowerCase(Locale.ROOT));
                }
            }

            if (uniques.size() > 0) {
                userSchemeList.addAll(uniques);
            }
        }

        return userSchemeList;
    }

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // With browser A open, showing browser B closes A and sets the counter to 1; A's result
        // then arrives, drops the counter to 0 and is ignored, and B's later result goes on to be
        // handled.
        if (requestCode == REQUEST_CODE_WEBVIEW && replacedBrowserResults > 0) {
            replacedBrowserResults--;
            return;
        }
        if (webViewStyles.isEmpty()) {
            return;
        }

        // Results go to whichever view is newest.
        int webViewStyle = webViewStyles.peek();
        if (webViewStyle == STYLE_BROWSER) {
            if (requestCode == REQUEST_CODE_WEBVIEW) {
                onClosePostProcess(resultCode);
            }
        } else if (webViewStyle == STYLE_POPUP) {
            if (!popupWebViews.empty()) {
                GamebasePopupWebView popupWebView = popupWebViews.peek();
                if (popupWebView != null) {
                    popupWebView.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void onClosePostProcess(int resultCode) {
        Logger.d(TAG, "onClosePostProcess() " + resultCode);

        // Pops only a browser entry, so a popup on top is left alone; on the replacement path this
        // removes the old browser before the new style is pushed.
        if (!webViewStyles.isEmpty() && webViewStyles.peek() == STYLE_BROWSER) {
            webViewStyles.pop();
        }

        this.userSchemes = null;
        this.onSchemeEvent = null;

        // Activity.RESULT_OK   : -1
        // Activity.RESULT_CANCELED : 0
        if (this.onCloseCallback != null) {
            // 7999 gives error 7999, RESULT_OK (-1) gives null for success, and any other code,
            // such as RESULT_CANCELED (0), gives error 31.
            if (resultCode == 7999) {
                this.onCloseCallback.onCallback(GamebaseError.newError(TAG, 7999));
            } else if (resultCode != Activity.RESULT_OK) {
                this.onCloseCallback.onCallback(GamebaseError.newError(TAG, 31));
            } else {
                this.onCloseCallback.onCallback(null);
            }
        }

        // Cleared so each stored callback fires at most once.
        this.onCloseCallback = null;
    }

    public void closeWebView(Activity activity) {
        Logger.d(TAG, "closeWebView()");

        if (webViewStyles.isEmpty()) {
            return;
        }

        int webViewStyle = webViewStyles.peek();
        // The browser entry is not popped here; that happens when its result arrives through
        // onActivityResult and onClosePostProcess.
        if (webViewStyle == STYLE_BROWSER) {
            Intent closeWebViewIntent = new Intent(ACTION_CLOSE_WEBVIEW);
            closeWebViewIntent.putExtra(EXTRA_CLOSE_RESULT_CODE, Activity.RESULT_OK);
            activity.sendBroadcast(closeWebViewIntent);
        } else if (webViewStyle == STYLE_POPUP) {
            // A popup closes at once, so its style entry and its view are popped together.
            webViewStyles.pop();

            if (!popupWebViews.empty()) {
                GamebasePopupWebView popupWebView = popupWebViews.pop();
                if (popupWebView != null) {
                    popupWebView.close();
                }
            }
        }
    }

    public void processUserSchemeEvent(WebView webview, String url) {
        Logger.d(TAG, "processUserSchemeEvent : " + url);

        // These fields are set only for a browser-style view, so popup scheme events never pass
        // this check.
        if (this.onSchemeEvent != null &&
            this.userSchemes != null) {
            for (String scheme : this.userSchemes) {
                if (url.toLowerCase(Locale.ROOT).startsWith(scheme.toLowerCase(Locale.ROOT))) {
                    this.onSchemeEvent.onCallback(url, null);
                    break;
                }
            }
        }
    }
}
