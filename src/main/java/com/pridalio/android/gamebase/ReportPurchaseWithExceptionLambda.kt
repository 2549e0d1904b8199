/*
 * Partially applies reportIndex for purchase reports, taking both the log level and the stability
 * code function from the same possibly null exception.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException

internal class ReportPurchaseWithExceptionLambda : (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit {
    /**
     * This is evaluated at each invoke, and the result still awaits the report, the fields and
     * three strings.
     */
    override fun invoke(e: GamebaseException?): (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
        reportIndex(e)(logLevel(e))(purchaseStabilityCodeFuncWithException(e))



    companion object {
        val instance = ReportPurchaseWithExceptionLambda()
    }
}
