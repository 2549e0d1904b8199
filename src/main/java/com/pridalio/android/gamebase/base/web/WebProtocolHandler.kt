package com.pridalio.android.gamebase.base.web

import android.app.Activity
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import java.util.Locale

/**
 * Hands a URL to the handler registered for its scheme and host; URLs of any other scheme or host
 * are left to the web view.
 */
class WebProtocolHandler : CustomSchemeHandler {
    private val protocols = LinkedHashMap<String, CustomSchemeHandler>()

    fun setProtocol(scheme: String, host: String, handler: CustomSchemeHandler) {
        // Registering the same scheme and host again, in any letter case, replaces the earlier
        // handler.
        protocols[keyOf(scheme, host)] = handler
    }

    override fun shouldHandleCustomScheme(activity: Activity?, view: WebView?, url: String?): Boolean {
        if (url.isNullOrEmpty()) {
            return false
        }
        val uri = Uri.parse(url)
        val handler = protocols[keyOf(uri.scheme ?: return false, uri.host ?: return false)]
        return handler?.shouldHandleCustomScheme(activity, view, url) ?: false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes the count, then each key and handler pair in insertion order, and
        // createFromParcel reads them back in that same order.
        dest.writeInt(protocols.size)
        for ((key, handler) in protocols) {
            dest.writeString(key)
            dest.writeParcelable(handler, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<WebProtocolHandler> {
        // Schemes and hosts match without case.
        private fun keyOf(scheme: String, host: String): String =
            "$scheme://$host".lowercase(Locale.ROOT)

        override fun createFromParcel(parcel: Parcel): WebProtocolHandler {
            val handler = WebProtocolHandler()
            repeat(parcel.readInt()) {
                val key = parcel.readString() ?: ""
                // An entry whose handler reads back as null is dropped.
                parcel.readParcelable<CustomSchemeHandler>(CustomSchemeHandler::class.java.classLoader)?.let {
                    handler.protocols[key] = it
                }
            }
            return handler
        }

        override fun newArray(size: Int): Array<WebProtocolHandler?> = arrayOfNulls(size)
    }
}
