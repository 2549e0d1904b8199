/*
 * Carries web view settings as Intent extras, with one private key per setting, so they travel
 * with the activity start. Each setter puts an extra and its getter reads the same key back. A
 * getter returns either a default the caller passes or a fixed default when the extra is absent.
 * The first constructor targets the activity class to open, and the second wraps a received Intent
 * so the same getters read its extras.
 */
package com.pridalio.android.gamebase.base.webview;

import android.content.Context;
import android.content.Intent;

import com.pridalio.android.gamebase.base.web.WebProtocolHandler;

/**
 * The Intent that opens a Gamebase web view; its extras carry the page and the look of the view.
 * The browser-style activity reads it back from its intent, the popup reads it directly.
 */
public class WebViewParams extends Intent {
    private static final String KEY_PROTOCOL_HANDLER = "gamebase_webview_protocol_handler";
    private static final String KEY_URL = "gamebase_webview_url";
    private static final String KEY_TITLE = "gamebase_webview_title";
    private static final String KEY_SCREEN_ORIENTATION = "gamebase_webview_screen_orientation";
    private static final String KEY_NAVIGATION_BAR_COLOR = "gamebase_webview_navigation_bar_color";
    private static final String KEY_NAVIGATION_BAR_HEIGHT = "gamebase_webview_navigation_bar_height";
    private static final String KEY_NAVIGATION_BAR_VISIBLE = "gamebase_webview_navigation_bar_visible";
    private static final String KEY_BACK_BUTTON_VISIBLE = "gamebase_webview_back_button_visible";
    private static final String KEY_BACK_BUTTON_IMAGE = "gamebase_webview_back_button_image";
    private static final String KEY_CLOSE_BUTTON_IMAGE = "gamebase_webview_close_button_image";
    private static final String KEY_DEBUG_MODE = "gamebase_webview_debug_mode";
    private static final String KEY_POPUP_CALC_RULE = "gamebase_webview_popup_calc_rule";
    private static final String KEY_POPUP_WIDTH_RATIO = "gamebase_webview_popup_width_ratio";
    private static final String KEY_POPUP_HEIGHT_RATIO = "gamebase_webview_popup_height_ratio";
    private static final String KEY_POPUP_WIDTH_DP = "gamebase_webview_popup_width_dp";
    private static final String KEY_POPUP_HEIGHT_DP = "gamebase_webview_popup_height_dp";
    private static final String KEY_ACTION_BAR_HEIGHT = "gamebase_webview_action_bar_height";
    private static final String KEY_CONTENT_TYPE = "gamebase_webview_content_type";
    private static final String KEY_HTML_DATA = "gamebase_webview_html_data";

    public WebViewParams(Context context, Class<?> cls) {
        // Sets cls as the component, so starting this Intent opens that activity class.
        super(context, cls);
    }

    /**
     * Reads the values of an Intent that was started as WebViewParams.
     */
    public WebViewParams(Intent intent) {
        // Copies the received Intent, extras included, so the getters below work on it.
        super(intent);
    }

    public void setProtocolHandler(WebProtocolHandler protocolHandler) {
        // Stored as a Parcelable, so when the Intent is delivered the handler table travels
        // through WebProtocolHandler's writeToParcel and createFromParcel.
        putExtra(KEY_PROTOCOL_HANDLER, protocolHandler);
    }

    public WebProtocolHandler getProtocolHandler() {
        // Null when no handler was set.
        return getParcelableExtra(KEY_PROTOCOL_HANDLER);
    }

    public void setUrl(String url) {
        // Put as a String extra; getUrl returns null when it was never set.
        putExtra(KEY_URL, url);
    }

    public String getUrl() {
        return getStringExtra(KEY_URL);
    }

    public void setTitle(String title) {
        putExtra(KEY_TITLE, title);
    }

    public String getTitle() {
        return getStringExtra(KEY_TITLE);
    }

    public void setScreenOrientation(int screenOrientation) {
        putExtra(KEY_SCREEN_ORIENTATION, screenOrientation);
    }

    public int getScreenOrientation(int defaultValue) {
        // The defaultValue is returned when no orientation was set, and also when the extra under
        // this key is not an int.
        return getIntExtra(KEY_SCREEN_ORIENTATION, defaultValue);
    }

    public void setNavigationBarColor(int color) {
        putExtra(KEY_NAVIGATION_BAR_COLOR, color);
    }

    public int getNavigationBarColor(int defaultValue) {
        return getIntExtra(KEY_NAVIGATION_BAR_COLOR, defaultValue);
    }

    public void setNavigationBarHeight(int heightDp) {
        putExtra(KEY_NAVIGATION_BAR_HEIGHT, heightDp);
    }

    public int getNavigationBarHeight(int defaultValue) {
        return getIntExtra(KEY_NAVIGATION_BAR_HEIGHT, defaultValue);
    }

    public void setNavigationBarVisible(boolean visible) {
        putExtra(KEY_NAVIGATION_BAR_VISIBLE, visible);
    }

    public boolean isNavigationBarVisible() {
        // Unset means visible, unlike the other boolean flags here.
        return getBooleanExtra(KEY_NAVIGATION_BAR_VISIBLE, true);
    }

    public void setBackButtonVisible(boolean visible) {
        putExtra(KEY_BACK_BUTTON_VISIBLE, visible);
    }

    public boolean isBackButtonEnabled(boolean defaultValue) {
        // Reads the flag that setBackButtonVisible stores, and falls back to defaultValue.
        return getBooleanExtra(KEY_BACK_BUTTON_VISIBLE, defaultValue);
    }

    public void setBackButtonImageResource(int resourceId) {
        putExtra(KEY_BACK_BUTTON_IMAGE, resourceId);
    }

    /**
     * The defaultValue is returned when no resource id was set.
     */
    public int getBackButtonImageResource(int defaultValue) {
        return getIntExtra(KEY_BACK_BUTTON_IMAGE, defaultValue);
    }

    public void setCloseButtonImageResource(int resourceId) {
        putExtra(KEY_CLOSE_BUTTON_IMAGE, resourceId);
    }

    public int getCloseButtonImageResource(int defaultValue) {
        return getIntExtra(KEY_CLOSE_BUTTON_IMAGE, defaultValue);
    }

    public void setDebugMode(boolean debugMode) {
        putExtra(KEY_DEBUG_MODE, debugMode);
    }

    public boolean isWebContentsDebuggingEnabled() {
        // Reads the flag that setDebugMode stores; unset means off.
        return getBooleanExtra(KEY_DEBUG_MODE, false);
    }

    /**
     * 0: the popup size is a ratio of the parent layout, 1: it is given in dp.
     */
    public void setPopupCalcRule(int calcRule) {
        putExtra(KEY_POPUP_CALC_RULE, calcRule);
    }

    public int getSizeType() {
        // Reads the rule that setPopupCalcRule stores; unset gives 0, the ratio rule.
        return getIntExtra(KEY_POPUP_CALC_RULE, 0);
    }

    public void setPopupWidthRatio(float ratio) {
        putExtra(KEY_POPUP_WIDTH_RATIO, ratio);
    }

    public float getWidthRatio() {
        // Unset gives 0.9, while setPopupWidthRatio(0.5f) makes this 0.5. The value is read as a
        // float, so an int put under this key reads as 0.9.
        return getFloatExtra(KEY_POPUP_WIDTH_RATIO, 0.9f);
    }

    public void setPopupHeightRatio(float ratio) {
        putExtra(KEY_POPUP_HEIGHT_RATIO, ratio);
    }

    public float getHeightRatio() {
        // Works like the width ratio: 0.9 when unset.
        return getFloatExtra(KEY_POPUP_HEIGHT_RATIO, 0.9f);
    }

    public void setPopupWidthDp(int widthDp) {
        putExtra(KEY_POPUP_WIDTH_DP, widthDp);
    }

    public int getWidthDp() {
        // Returns 0 when setPopupWidthDp was never called.
        return getIntExtra(KEY_POPUP_WIDTH_DP, 0);
    }

    public void setPopupHeightDp(int heightDp) {
        putExtra(KEY_POPUP_HEIGHT_DP, heightDp);
    }

    public int getHeightDp() {
        return getIntExtra(KEY_POPUP_HEIGHT_DP, 0);
    }

    public int getActionBarHeight() {
        // No setter here writes this key, so it reads 0 unless the Intent got the extra some other
        // way.
        return getIntExtra(KEY_ACTION_BAR_HEIGHT, 0);
    }

    /**
     * "DEFAULT" loads the url, "DEFAULT_HTML" the html data; unset loads the url too.
     */
    public String getContentType() {
        // No setter here writes this key; returns null when the extra is absent.
        return getStringExtra(KEY_CONTENT_TYPE);
    }

    public String getHtmlData() {
        // Null when absent; no setter here writes this key either.
        return getStringExtra(KEY_HTML_DATA);
    }
}
