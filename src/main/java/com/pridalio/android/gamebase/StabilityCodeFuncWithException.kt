/*
 * Appends the outcome suffix from StabilityCodeSuffixWithException to a body, then defers to
 * StabilityCodeFunc, so body "login", a failing exception and category "auth" give
 * GB_AUTH_LOGIN_FAILED.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class StabilityCodeFuncWithException : (GamebaseException?) -> ((String) -> ((String) -> String)) {
    override fun invoke(e: GamebaseException?): (String) -> ((String) -> String) {
        return { stabilityBody ->
            (stabilityBody + "_" + StabilityCodeSuffixWithException.instance(e))
                .let { bodyWithSuffix ->
                    StabilityCodeFunc.instance(bodyWithSuffix)
                }
        }
    }

    companion object {
        val instance = StabilityCodeFuncWithException()
    }
}
