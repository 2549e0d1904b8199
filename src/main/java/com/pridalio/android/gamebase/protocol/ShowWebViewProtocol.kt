package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler
import java.net.URI
import java.net.URLDecoder

/**
 * Internal Use Only
 *
 * web view
 * gamebase://showwebview
 *
 * <pre>
 * gamebase://showwebview?link={url}
</pre> *
 */
class ShowWebViewProtocol(private val webViewStyle: Int = 0) : CustomSchemeHandler {

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        fun String.decode(): String = URLDecoder.decode(this, "utf-8")

        if (activity == null || view == null || url == null) {
            return false
        }

        // Parses the query the same way as the open-browser handler. It splits on &, keeps pieces
        // containing =, and splits each at its first =. With no query at all, it returns false
        // before anything is shown.
        if (url.isNotEmpty()) {
            // 1. parsing query
            val params: List<Pair<String, String>> = URI(url).rawQuery
                    ?.split("&")
                    ?.filter { it.contains("=") }
                    ?.map { it.split("=", limit = 2).let { s -> Pair(s[0], s[1]) } }
                    ?: return false

            val link = params.firstOrNull { it.first == "link" }?.second
            if (link != null) {
                // 2. showing web view
                val config = GamebaseWebViewConfiguration.newBuilder()

                // Only 0 and 1 reach setStyle. Any other number leaves the builder's default style
                // in place.
                when(webViewStyle) {
                    0 -> config.setStyle(0)
                    1 -> config.setStyle(1)
                }

                Gamebase.WebView.showWebView(activity, link.decode(), config.build())
                return true
            }
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The Bundle key here must match the one read in createFromParcel, or the style is lost on
     * restore.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        val data = Bundle()
        data.putInt("webview_style", webViewStyle)
        dest?.writeBundle(data)
    }

    companion object CREATOR : Parcelable.Creator<ShowWebViewProtocol> {
        const val SCHEME = "gamebase"
        const val HOST = "showwebview"

        override fun createFromParcel(parcel: Parcel): ShowWebViewProtocol {
            // If no Bundle is read back, the handler falls back to style 0, the constructor
            // default.
            return parcel.readBundle(ShowWebViewProtocol::class.java.classLoader)?.run {
                ShowWebViewProtocol(getInt("webview_style"))
            } ?: ShowWebViewProtocol()
        }

        override fun newArray(size: Int): Array<ShowWebViewProtocol?> = arrayOfNulls(size)
    }
}
