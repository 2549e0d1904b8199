package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler

/**
 * Internal Use Only
 *
 * gamebase://goback
 *
 * <pre>
 * gamebase://goback
 * </pre>
 */
class GoBackProtocol : CustomSchemeHandler {
    /**
     * Goes back one page when the web view has history; on the first page nothing moves.
     */
    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity == null || view == null || url.isNullOrEmpty()) {
            return false
        }
        // On the first page nothing moves, yet true is still returned and the url counts as
        // handled.
        if (view.canGoBack()) {
            view.goBack()
        }
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Holds no state: nothing is written, and CREATOR builds a new instance.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<GoBackProtocol> {
        override fun createFromParcel(parcel: Parcel): GoBackProtocol {
            return GoBackProtocol()
        }

        override fun newArray(size: Int): Array<GoBackProtocol?> = arrayOfNulls(size)
    }
}
