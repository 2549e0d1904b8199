/*
 * Turns a failed parameter validation into a wrong-usage report and locates the offending call
 * from the exception's stack trace.
 */
package com.pridalio.android.gamebase.report

import com.pridalio.android.gamebase.GamebaseInternalReport
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.validation.ValidateDecorator

class ReportValidateDecorator(val internalReport: GamebaseInternalReport) : ValidateDecorator() {

    override fun validate(exception: Exception) {
        // This text is kept when the lookup below throws, for instance when the stack trace has
        // fewer than two frames.
        var parameterInfo = "exception.stackTrace[1] is null"
        try {
            // Describe the frame at index 1 of the exception's stack trace
            val stackTraceElement = exception.stackTrace[1]!!
            // Produces text such as Foo.bar(line : 12).
            parameterInfo = stackTraceElement.className + "." + stackTraceElement.methodName + "(line : " + stackTraceElement.lineNumber + ")"
        } catch (e: Exception) {
            // keeps the default description
        }

        // The report carries the INVALID_PARAMETER code and passes the original exception along
        // with the location text.
        internalReport.reportWrongUsage("InternalReportValidateDecorator", "Validation of parameter failed.", GamebaseError.newError(parameterInfo, GamebaseError.INVALID_PARAMETER, exception))
    }
}
