package com.pridalio.android.gamebase.language

import android.content.Context
import com.pridalio.android.gamebase.base.log.Logger
import java.net.URL

/**
 * The target is an address; the body it answers is the JSON text.
 */
class NetworkStringLoader : LocalizedStringLoader() {
    override fun load(context: Context, target: String): String? {
        return try {
            // A blocking read decoded as UTF-8; on Android's main thread it throws, so null is
            // returned.
            URL(target).readText()
        } catch (e: Exception) {
            // An unreachable address or an error status gives null, which loadResult turns into FAIL.
            Logger.e("GamebaseStringLoader", "Could not load strings from $target : ${e.message}")
            null
        }
    }
}
