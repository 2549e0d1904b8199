package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler

/**
 * Internal Use Only
 *
 * gamebase://termsclose
 *
 * <pre>
 * gamebase://termsclose
 * </pre>
 */
class TermsCloseProtocol : CustomSchemeHandler {
    /**
     * Claims every non-empty url with no parsing, so any query on it is ignored. Null arguments or
     * an empty url return false.
     */
    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity != null && view != null && url != null) {
            if (url.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nothing to write because the class holds no state; createFromParcel returns a new instance.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {

    }

    companion object CREATOR : Parcelable.Creator<TermsCloseProtocol> {
        const val SCHEME = "gamebase"

        const val HOST = "termsclose"

        override fun createFromParcel(parcel: Parcel): TermsCloseProtocol {
            return TermsCloseProtocol()
        }

        override fun newArray(size: Int): Array<TermsCloseProtocol?> {
            return arrayOfNulls(size)
        }
    }
}
