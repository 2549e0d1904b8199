package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler

/**
 * Internal Use Only
 *
 * gamebase://dismiss
 *
 * <pre>
 * gamebase://dismiss
 * </pre>
 */
class DismissProtocol : CustomSchemeHandler {
    /**
     * Closes the web view on top, browser or popup, as Gamebase.WebView.closeWebView does.
     */
    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        // With no activity, view or url the scheme is left unhandled: false is returned and
        // nothing closes.
        if (activity == null || view == null || url.isNullOrEmpty()) {
            return false
        }
        Gamebase.WebView.closeWebView(activity)
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * There is no state to write; createFromParcel reads nothing back.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<DismissProtocol> {
        override fun createFromParcel(parcel: Parcel): DismissProtocol {
            return DismissProtocol()
        }

        override fun newArray(size: Int): Array<DismissProtocol?> = arrayOfNulls(size)
    }
}
