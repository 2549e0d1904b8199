package com.pridalio.android.gamebase.protocol

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.web.CustomSchemeHandler
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * Internal Use Only
 *
 * web view
 * gamebase://getuserid
 *
 * <pre>
 * gamebase://getuserid?callback={javascript function name}
 * </pre>
 */
class GetUserIdProtocol : CustomSchemeHandler {

    /**
     * Calls the page's function named by "callback" with the logged-in user ID as a string (empty
     * when nobody is logged in). Without a callback the url is not handled.
     */
    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (activity == null || view == null || url.isNullOrEmpty()) {
            return false
        }

        // A url with no query gives false; parts without '=' are skipped and values stay encoded.
        val params: List<Pair<String, String>> = URI(url).rawQuery
                ?.split("&")
                ?.filter { it.contains("=") }
                ?.map { it.split("=").let { s -> Pair(s[0], s[1]) } }
                ?: return false

        val callback = params.firstOrNull { it.first == "callback" }?.second ?: return false
        // quote makes a JavaScript string literal: user abc gives "abc", and nobody gives "".
        val userId = JSONObject.quote(Gamebase.getUserID() ?: "")
        // For example, callback=onUser runs onUser("abc"); the result of the script is ignored.
        view.evaluateJavascript("${URLDecoder.decode(callback, "utf-8")}($userId)", null)
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<GetUserIdProtocol> {
        override fun createFromParcel(parcel: Parcel): GetUserIdProtocol {
            return GetUserIdProtocol()
        }

        override fun newArray(size: Int): Array<GetUserIdProtocol?> = arrayOfNulls(size)
    }
}
