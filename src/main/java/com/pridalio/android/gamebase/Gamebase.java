/*
 * Static entry points that read login state and flags from the GamebaseCore singleton and route
 * web-view calls to one WebViewLauncher shared by the whole process. Activity results go to both
 * receivers in turn: the launcher first, then the core, which passes its member-login code to the
 * member-login handler and any other code to the current provider.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.gamebase.base.GamebaseException;

import java.util.List;

/**
 * The facade the SDK's own modules call: results, the logged-in user, and the web view.
 */
public final class Gamebase {
    private Gamebase() {}

    /**
     * Success is judged only by the exception being null, the same rule the callbacks use; no data
     * is inspected.
     */
    public static boolean isSuccess(GamebaseException exception) {
        return exception == null;
    }

    public static boolean isInitialized() {
        return GamebaseCore.getInstance().isInitialized();
    }

    public static boolean isDebugMode() {
        return GamebaseCore.getInstance().isDebugMode();
    }

    public static String getUserID() {
        return GamebaseCore.getInstance().getUserId();
    }

    public static String getAccessToken() {
        return GamebaseCore.getInstance().getAccessToken();
    }

    public static String getLastLoggedInProvider() {
        return GamebaseCore.getInstance().getLastLoggedInProvider();
    }

    /**
     * The game must forward its own onActivityResult here, or provider and member web-view logins
     * never finish.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        WebView.launcher.onActivityResult(requestCode, resultCode, data);
        GamebaseCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static final class WebView {
        /**
         * One launcher for the process, created when WebView is first used; every overload below
         * ends in it.
         */
        static final WebViewLauncher launcher = new WebViewLauncher();

        private WebView() {}

        public static void showWebView(Activity activity, String url) {
            showWebView(activity, url, null);
        }

        public static void showWebView(Activity activity, String url, GamebaseWebViewConfiguration configuration) {
            // The shorter overloads fill the missing arguments with null: no configuration, no
            // close callback, no user schemes and no scheme handler.
            showWebView(activity, url, configuration, null, null, null);
        }

        public static void showWebView(Activity activity, String url, GamebaseWebViewConfiguration configuration,
                                       GamebaseCallback onCloseCallback, List<String> userSchemes,
                                       GamebaseDataCallback<String> onSchemeEvent) {
            launcher.showWebView(activity, url, configuration, onCloseCallback, userSchemes, onSchemeEvent);
        }

        public static void openWebBrowser(Activity activity, String url) {
            launcher.openWebBrowser(activity, url);
        }

        public static void closeWebView(Activity activity) {
            launcher.closeWebView(activity);
        }
    }
}
