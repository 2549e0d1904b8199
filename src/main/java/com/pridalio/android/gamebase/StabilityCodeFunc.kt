/*
 * Forms a stability code as GB_<category>_<body> in root-locale upper case, so body "login" with
 * category "auth" gives GB_AUTH_LOGIN.
 */
package com.pridalio.android.gamebase

import java.util.Locale

internal class StabilityCodeFunc : (String) -> ((String) -> String) {
    override fun invoke(stabilityBody: String): (String) -> String {
        return { category ->
            "GB_${category}_${stabilityBody}".toUpperCase(Locale.ROOT)
        }
    }

    companion object {
        val instance = StabilityCodeFunc()
    }
}
