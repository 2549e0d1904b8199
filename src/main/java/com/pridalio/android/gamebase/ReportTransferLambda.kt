/*
 * Reports an account transfer through reportIndexWithException, fixing the two string arguments
 * that follow the fields to "Auth" and "TransferAccount".
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class ReportTransferLambda : (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> Unit {
    override fun invoke(gbException: GamebaseException?) = { internalReport: GamebaseInternalReport ->
        { userFields: Map<String, Any> ->
            reportIndexWithException(gbException)(internalReport)(userFields)("Auth")("TransferAccount")
        }
    }

    companion object {
        val instance = ReportTransferLambda()
    }
}
