package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler
import java.net.URI
import java.net.URLDecoder

/**
 * Internal Use Only
 *
 * web view
 * gamebase://openbrowser
 *
 * <pre>
 * gamebase://openbrowser?link={url}
</pre> *
 */
class OpenBrowserProtocol : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        fun String.decode(): String = URLDecoder.decode(this, "utf-8")

        if (activity == null || view == null || url == null) {
            return false
        }

        // The raw query is split on & and then at the first = only, so a value may itself contain
        // =. Pieces without = are dropped, and a URL with no query returns false. A malformed URL
        // makes URI throw.
        if (url.isNotEmpty()) {
            // 1. parsing query
            val params: List<Pair<String, String>> = URI(url).rawQuery
                    ?.split("&")
                    ?.filter { it.contains("=") }
                    ?.map { it.split("=", limit = 2).let { s -> Pair(s[0], s[1]) } }
                    ?: return false

            val link = params.firstOrNull { it.first == "link" }?.second
            if (link != null) {
                // 2. open web browser
                Gamebase.WebView.openWebBrowser(activity, link.decode())
                return true
            }
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<OpenBrowserProtocol> {
        const val SCHEME = "gamebase"
        const val HOST = "openbrowser"

        override fun createFromParcel(parcel: Parcel): OpenBrowserProtocol {
            return OpenBrowserProtocol()
        }

        override fun newArray(size: Int): Array<OpenBrowserProtocol?> = arrayOfNulls(size)
    }
}
