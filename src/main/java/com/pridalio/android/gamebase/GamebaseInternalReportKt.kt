package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.logger.LogLevel

/**
 * Curried report pipeline. The arguments go in this order: exception (may be null), log level,
 * stability-code function, internal report, user fields, category, and then two more strings
 * before the call returns Unit. Each stage captures one argument and returns the next stage.
 */
private class ReportIndex : Function1<GamebaseException?, Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>>>> {
    companion object {
        /**
         * The class is stateless, so one shared instance serves every call.
         */
        val instance: Function1<GamebaseException?, Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>>>> = ReportIndex()
    }
    override fun invoke(e: GamebaseException?): Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>>> = ReportIndexException(e)
}

/**
 * This stage holds the exception, which may be null, until the log level is supplied.
 */
private class ReportIndexException(private val gbException: GamebaseException?) :
    Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>>> {
    override fun invoke(logLevel: LogLevel): Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> = ReportIndexLogLevel(this, logLevel)}

/**
 * This stage captures the log level. It passes itself on so the next stage is built on top of it.
 */
private class ReportIndexLogLevel(outer: ReportIndexException, private val logLevel: LogLevel) :
    Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> {
    override fun invoke(getStabilityCodeFunc: (String) -> (String) -> String): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> = ReportIndexStability(this, getStabilityCodeFunc)}

/**
 * The stability-code function is curried: it takes one string and returns a function from a second
 * string to the code.
 */
private class ReportIndexStability(outer: ReportIndexLogLevel, private val getStabilityCodeFunc: (String) -> (String) -> String) :
    Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> {
    override fun invoke(internalReport: GamebaseInternalReport): Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> = ReportIndexInternalReport(this, internalReport)
}

private class ReportIndexInternalReport(outer: ReportIndexStability, private val internalReport: GamebaseInternalReport) :
    Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> {
    override fun invoke(userFields: Map<String, Any>): Function1<String, Function1<String, Function1<String, Unit>>> = ReportIndexUserFields(this, userFields)
}

/**
 * The user-field map is held until the category arrives.
 */
private class ReportIndexUserFields(outer: ReportIndexInternalReport, private val userFields: Map<String, Any>) :
    Function1<String, Function1<String, Function1<String, Unit>>> {
    override fun invoke(category: String): Function1<String, Function1<String, Unit>> = ReportIndexUserFieldsCategory(this, category)
}

/**
 * Entry point for reports where only an exception is known.
 */
private class ReportIndexWithException : Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> {
    companion object {
        val instance: Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> = ReportIndexWithException()
    }
    /**
     * The log level and stability-code function are both derived from the same exception, so a
     * caller only supplies the report, fields, category and two strings.
     */
    override fun invoke(e: GamebaseException?):
            Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> = reportIndexFunc()(e)(logLevelFromExceptionFunc()(e))(stabilityCodeFuncOfException()(e))
}

/**
 * Entry point for reports where only a log level is known.
 */
private class ReportIndexWithLogLevel : Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> {
    companion object {
        val instance: Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> = ReportIndexWithLogLevel()
    }
    /**
     * No exception is attached here, so the default stability-code function is used instead of one
     * derived from an exception.
     */
    override fun invoke(logLevel: LogLevel): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> = reportIndexFunc()(null)(logLevel)(defaultStabilityCodeFunc())
}

/**
 * Entry point for reports that give both an exception and an explicit log level.
 */
private class ReportIndexWithLogLevelAndException : Function1<GamebaseException?, Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>>> {
    companion object {
        val instance: Function1<GamebaseException?, Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>>> = ReportIndexWithLogLevelAndException()
    }
    override fun invoke(e: GamebaseException?): Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> = ReportIndexWithLogLevelAndExceptionStage(e)}

private class ReportIndexWithLogLevelAndExceptionStage(private val gbException: GamebaseException?) :
    Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> {
    override fun invoke(logLevel: LogLevel): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> =
        reportIndexFunc()(gbException)(logLevel)(stabilityCodeFuncOfException()(gbException))
}

/**
 * Report is filtered by the specific-user check before anything is sent.
 */
private class ReportIndexWithExceptionToSpecificUser : Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> {
    companion object {
        val instance: Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> = ReportIndexWithExceptionToSpecificUser()
    }
    override fun invoke(e: GamebaseException?): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> = SpecificUserExceptionStage(e)}

private class SpecificUserExceptionStage(private val gbException: GamebaseException?) :
    Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> {
    /**
     * When the report is for a specific user, this goes through the full exception-based chain.
     * Otherwise it returns the shared no-op chain, which takes the fields, category and remaining
     * strings and sends nothing.
     */
    override fun invoke(internalReport: GamebaseInternalReport): Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> = if (internalReport.isSpecificUser()) reportIndexWithExceptionFunc()(gbException)(internalReport) else SpecificUserReport.instance
}

/**
 * No-op chain for users who are not specific users. Every stage returns a shared singleton, so
 * skipping a report allocates nothing.
 */
private class SpecificUserReport : Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> {
    companion object {
        val instance: Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> = SpecificUserReport()
    }
    override fun invoke(it: Map<String, Any>): Function1<String, Function1<String, Function1<String, Unit>>> = SpecificUserFields.instance
}

private class SpecificUserFields : Function1<String, Function1<String, Function1<String, Unit>>> {
    companion object {
        val instance: Function1<String, Function1<String, Function1<String, Unit>>> = SpecificUserFields()
    }
    override fun invoke(it: String): Function1<String, Function1<String, Unit>> = SpecificUserCategory.instance
}

/**
 * The parameter accepts a nullable String. Because function parameters are contravariant, the
 * instance can still be typed as taking a non-null String.
 */
private class SpecificUserCategory : Function1<String?, Function1<String, Unit>> {
    companion object {
        val instance: Function1<String, Function1<String, Unit>> = SpecificUserCategory()
    }
    override fun invoke(s: String?): Function1<String, Unit> = SpecificUserConsume.instance
}

private class SpecificUserConsume : Function1<String, Unit> {
    companion object {
        val instance: Function1<String, Unit> = SpecificUserConsume()
    }
    /**
     * This is the final stage of the no-op chain. The last string is accepted and ignored.
     */
    fun consume(it: String) {
        // Not a specific user: nothing is reported.
    }

    override fun invoke(it: String) {
        consume(it)
    }

}

/**
 * This is a second no-op chain, made of shared singletons, that accepts the user fields and
 * strings and discards them.
 */
private class LogLevelSpecificUserFields : Function1<String, Function1<String, Function1<String, Unit>>> {
    companion object {
        val instance: Function1<String, Function1<String, Function1<String, Unit>>> = LogLevelSpecificUserFields()
    }

    override fun invoke(it: String): Function1<String, Function1<String, Unit>> {
        return LogLevelSpecificUserCategory.instance
    }
}

/**
 * Like the other category stage, this one accepts a null category, and the result is still the
 * no-op consumer.
 */
private class LogLevelSpecificUserCategory : Function1<String?, Function1<String, Unit>> {

    companion object {
        val instance: Function1<String, Function1<String, Unit>> = LogLevelSpecificUserCategory()
    }

    override fun invoke(s: String?): Function1<String, Unit> {
        return LogLevelSpecificUserConsume.instance
    }
}

private class LogLevelSpecificUserConsume : Function1<String, Unit> {

    companion object {
        val instance: Function1<String, Unit> = LogLevelSpecificUserConsume()
    }

    /**
     * The last string is accepted and discarded, so the whole call has no effect.
     */
    fun consume(it: String) {
        // Not a specific user: nothing is reported.
    }

    override fun invoke(it: String) {
        consume(it)
    }
}
