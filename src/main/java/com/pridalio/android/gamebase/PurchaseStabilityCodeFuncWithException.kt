/*
 * Builds purchase stability codes that carry the outcome: the body gets an underscore and the
 * SUCCESS, CANCELED or FAILED suffix before going through PurchaseStabilityCodeFunc, so "buy" on
 * success becomes GB_IAP_BUY_SUCCESS whatever category follows.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class PurchaseStabilityCodeFuncWithException : (GamebaseException?) -> ((String) -> ((String) -> String)) {
    override fun invoke(e: GamebaseException?): (String) -> ((String) -> String) {
        return { stabilityBody ->
            (stabilityBody + "_" + StabilityCodeSuffixWithException.instance(e))
                .let { bodyWithSuffix ->
                    PurchaseStabilityCodeFunc.instance(bodyWithSuffix)
                }
        }
    }

    companion object {
        val instance = PurchaseStabilityCodeFuncWithException()
    }
}
