/*
 * Purchase-report counterpart that takes an explicit log level, passes null as the exception and
 * uses purchaseStabilityCodeFunc.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.logger.LogLevel

internal class ReportPurchaseWithLogLevelLambda : (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit {
    override fun invoke(logLevel: LogLevel) =
        reportIndex(null)(logLevel)(purchaseStabilityCodeFunc)

    companion object {
        val instance = ReportPurchaseWithLogLevelLambda()
    }
}
