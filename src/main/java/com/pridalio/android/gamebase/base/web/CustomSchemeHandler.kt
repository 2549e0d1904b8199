package com.pridalio.android.gamebase.base.web

import android.app.Activity
import android.os.Parcelable
import android.webkit.WebView

/**
 * Handles a URL of a custom scheme opened in a web view. Parcelable, so it travels in an Intent.
 */
interface CustomSchemeHandler : Parcelable {
    /**
     * Returns true when the URL was handled here and the web view must not load it.
     */
    fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean
}
