package com.pridalio.android.gamebase.language

import android.content.Context

/**
 * The target is the JSON text itself, so loading hands it back as it stands.
 */
object RawStringLoader : LocalizedStringLoader() {
    override fun load(context: Context, target: String): String? {
        // The context goes unused; an empty target comes back as empty text.
        return target
    }
}
