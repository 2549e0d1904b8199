/*
 * Chooses, per report, what follows a given log level:
 * reportIndexWithLogLevel(logLevel)(internalReport) when isUseFlagSpecificUser is set, otherwise
 * ReportIndexUserFieldsLambda.instance, which ignores the fields it receives.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.logger.LogLevel

internal class ReportIndexWithLogLevelToSpecificUserLambda : (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit {
    override fun invoke(logLevel: LogLevel) = { internalReport: GamebaseInternalReport ->
        if(internalReport.isUseFlagSpecificUser) {
            reportIndexWithLogLevel(logLevel)(internalReport)
        } else ReportIndexUserFieldsLambda.instance
    }

    companion object {
        val instance = ReportIndexWithLogLevelToSpecificUserLambda()
    }
}
