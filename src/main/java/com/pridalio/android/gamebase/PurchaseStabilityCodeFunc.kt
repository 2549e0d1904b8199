package com.pridalio.android.gamebase

import java.util.Locale

/**
 * Curried builder; the outer call takes the code body and the inner call takes a category that is
 * discarded.
 */
internal class PurchaseStabilityCodeFunc : (String) -> ((String) -> String) {
    override fun invoke(stabilityBody: String): (String) -> String {
        // The category argument is ignored; purchase codes always use the IAP prefix.
        return { _ ->
            "GB_IAP_$stabilityBody".toUpperCase(Locale.ROOT)
        }
    }

    companion object {
        val instance = PurchaseStabilityCodeFunc()
    }
}
