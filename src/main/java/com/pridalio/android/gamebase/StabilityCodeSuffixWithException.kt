/*
 * Names a result's outcome for stability codes: SUCCESS when Gamebase.isSuccess accepts it, else
 * CANCELED for cancellations, else FAILED; success is checked first, so it wins if both match.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException

internal class StabilityCodeSuffixWithException : (GamebaseException?) -> String {
    override fun invoke(e: GamebaseException?): String {
        return when {
            Gamebase.isSuccess(e) -> "SUCCESS"
            GamebaseError.isCanceled(e) -> "CANCELED"
            else -> "FAILED"
        }
    }

    companion object {
        val instance = StabilityCodeSuffixWithException()
    }
}
