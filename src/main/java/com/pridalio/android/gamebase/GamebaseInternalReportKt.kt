/*
 * Builds the curried reporting functions and the field maps that internal reports carry. Each
 * function value is a chain of single-argument Function1 stages, where every stage captures one
 * argument and returns the next stage. reportIndex takes, in order, an exception, a log level, a
 * stability-code function, the report object, user fields, a category and then two more strings.
 * The wrapper variants fill the first of these arguments from the exception, or gate the call on a
 * specific-user flag. globalFields is shared state: initGameInfo fills it, and it is copied into
 * fixedFields once, on first access.
 */
@file:JvmName("GamebaseInternalReportKt")

package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.logger.LogLevel
import org.json.JSONObject

/**
 * First stage of reportIndex, kept as one stateless instance in its companion; invoking it only
 * captures the exception and returns the log-level stage.
 */
private class ReportIndex : Function1<GamebaseException?, Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>>>> {
    companion object {
        val instance: Function1<GamebaseException?, Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>>>> = ReportIndex()
    }
    override fun invoke(e: GamebaseException?): Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>>> = ReportIndexException(e)
}

/**
 * Holds the exception for the rest of the chain; the next stage keeps a reference to this object,
 * so later stages reach earlier arguments through their outer links.
 */
internal class ReportIndexException(val gbException: GamebaseException?) :
    Function1<LogLevel, Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>>> {
    override fun invoke(logLevel: LogLevel): Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> = ReportIndexLogLevel(this, logLevel)}

/**
 * Captures the log level and passes itself on as outer, so the exception stays reachable as
 * outer.gbException.
 */
internal class ReportIndexLogLevel(val outer: ReportIndexException, val logLevel: LogLevel) :
    Function1<(String) -> (String) -> String, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> {
    override fun invoke(getStabilityCodeFunc: (String) -> (String) -> String): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>> = ReportIndexStability(this, getStabilityCodeFunc)}

/**
 * Captures the function that later stages use to produce a stability code; it takes two strings,
 * one at a time.
 */
internal class ReportIndexStability(val outer: ReportIndexLogLevel, val getStabilityCodeFunc: (String) -> (String) -> String) :
    Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>> {
    override fun invoke(internalReport: GamebaseInternalReport): Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>> = ReportIndexInternalReport(this, internalReport)
}

/**
 * Captures the report object whose methods the remaining stages use.
 */
internal class ReportIndexInternalReport(val outer: ReportIndexStability, val internalReport: GamebaseInternalReport) :
    Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>> {
    override fun invoke(userFields: Map<String, Any>): Function1<String, Function1<String?, Function1<String, Unit>>> = ReportIndexUserFields(this, userFields)
}

/**
 * Last stage defined here: the category is handed with this whole outer chain to
 * ReportIndexCategory, which receives the remaining arguments.
 */
internal class ReportIndexUserFields(val outer: ReportIndexInternalReport, val userFields: Map<String, Any>) :
    Function1<String, Function1<String?, Function1<String, Unit>>> {
    override fun invoke(category: String): Function1<String?, Function1<String, Unit>> = ReportIndexCategory(this, category)
}

/**
 * Lets callers skip two arguments by deriving them from the exception:
 * reportIndexWithException(e)(report) equals
 * reportIndex(e)(logLevel(e))(stabilityCodeFuncWithException(e))(report).
 */
private class ReportIndexWithException : Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> {
    companion object {
        val instance: Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> = ReportIndexWithException()
    }
    override fun invoke(e: GamebaseException?):
            Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>> = reportIndex(e)(logLevel(e))(stabilityCodeFuncWithException(e))
}

/**
 * Variant for reports without an exception: it passes null as the exception and uses
 * stabilityCodeFunc, which takes no exception.
 */
private class ReportIndexWithLogLevel : Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> {
    companion object {
        val instance: Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> = ReportIndexWithLogLevel()
    }
    override fun invoke(logLevel: LogLevel): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>> = reportIndex(null)(logLevel)(stabilityCodeFunc)
}

/**
 * Variant where the caller supplies both the exception and the log level; invoking it only
 * captures the exception.
 */
private class ReportIndexWithLogLevelAndException : Function1<GamebaseException?, Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>>> {
    companion object {
        val instance: Function1<GamebaseException?, Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>>> = ReportIndexWithLogLevelAndException()
    }
    override fun invoke(e: GamebaseException?): Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> = ReportIndexWithLogLevelAndExceptionStage(e)}

/**
 * The log level comes from the caller, but the stability-code function is still derived from the
 * stored exception.
 */
private class ReportIndexWithLogLevelAndExceptionStage(private val gbException: GamebaseException?) :
    Function1<LogLevel, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>>> {
    override fun invoke(logLevel: LogLevel): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String?, Function1<String, Unit>>>>> =
        reportIndex(gbException)(logLevel)(stabilityCodeFuncWithException(gbException))
}

/**
 * Entry point that reports only when the report object allows it; the decision is deferred until
 * the report object arrives in the next stage.
 */
private class ReportIndexWithExceptionToSpecificUser : Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> {
    companion object {
        val instance: Function1<GamebaseException?, Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>>> = ReportIndexWithExceptionToSpecificUser()
    }
    override fun invoke(e: GamebaseException?): Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> = SpecificUserExceptionStage(e)}

private class SpecificUserExceptionStage(private val gbException: GamebaseException?) :
    Function1<GamebaseInternalReport, Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>>> {
    /**
     * When isUseFlagSpecificUser is true, the full reportIndexWithException chain runs. Otherwise
     * a chain of shared no-op stages takes the remaining fields, category and strings, so nothing
     * is reported.
     */
    override fun invoke(internalReport: GamebaseInternalReport): Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> = if (internalReport.isUseFlagSpecificUser) reportIndexWithException(gbException)(internalReport) else SpecificUserReport.instance
}

/**
 * No-op stage for user fields; it discards the map and returns the shared next stage, so skipped
 * reports allocate nothing.
 */
private class SpecificUserReport : Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> {
    companion object {
        val instance: Function1<Map<String, Any>, Function1<String, Function1<String, Function1<String, Unit>>>> = SpecificUserReport()
    }
    override fun invoke(it: Map<String, Any>): Function1<String, Function1<String, Function1<String, Unit>>> = SpecificUserFields.instance
}

/**
 * Discards its string argument and moves to the no-op category stage.
 */
private class SpecificUserFields : Function1<String, Function1<String, Function1<String, Unit>>> {
    companion object {
        val instance: Function1<String, Function1<String, Function1<String, Unit>>> = SpecificUserFields()
    }
    override fun invoke(it: String): Function1<String, Function1<String, Unit>> = SpecificUserCategory.instance
}

/**
 * Accepts a nullable string, but its instance is typed with a non-null parameter, which fits the
 * specific-user chain's signature.
 */
private class SpecificUserCategory : Function1<String?, Function1<String, Unit>> {
    companion object {
        val instance: Function1<String, Function1<String, Unit>> = SpecificUserCategory()
    }
    override fun invoke(s: String?): Function1<String, Unit> = SpecificUserConsume.instance
}

/**
 * Terminal no-op stage; consume ignores its argument.
 */
private class SpecificUserConsume : Function1<String, Unit> {
    companion object {
        val instance: Function1<String, Unit> = SpecificUserConsume()
    }
    fun consume(it: String) {
        // Not a specific user: nothing is reported.
    }

    override fun invoke(it: String) {
        consume(it)
    }

}

/**
 * No-op chain that starts at the fields-string stage; each invocation ignores its argument and
 * returns a shared singleton.
 */
internal class LogLevelSpecificUserFields : Function1<String, Function1<String, Function1<String, Unit>>> {
    companion object {
        val instance: Function1<String, Function1<String, Function1<String, Unit>>> = LogLevelSpecificUserFields()
    }

    override fun invoke(it: String): Function1<String, Function1<String, Unit>> {
        return LogLevelSpecificUserCategory.instance
    }
}

/**
 * Ignores the possibly null string and returns the terminal no-op stage.
 */
private class LogLevelSpecificUserCategory : Function1<String?, Function1<String, Unit>> {

    companion object {
        val instance: Function1<String, Function1<String, Unit>> = LogLevelSpecificUserCategory()
    }

    override fun invoke(s: String?): Function1<String, Unit> {
        return LogLevelSpecificUserConsume.instance
    }
}

/**
 * Terminal stage of this no-op chain; invoking it only calls the empty consume.
 */
private class LogLevelSpecificUserConsume : Function1<String, Unit> {

    companion object {
        val instance: Function1<String, Unit> = LogLevelSpecificUserConsume()
    }

    fun consume(it: String) {
        // Not a specific user: nothing is reported.
    }

    override fun invoke(it: String) {
        consume(it)
    }
}

/**
 * Full eight-argument chain; the other report functions here build on it.
 */
val reportIndex: (GamebaseException?) -> (LogLevel) -> ((String) -> (String) -> String) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    ReportIndex.instance

val reportIndexWithLogLevel: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    ReportIndexWithLogLevel.instance

val reportIndexWithException: (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    ReportIndexWithException.instance

val reportIndexWithLogLevelAndException: (GamebaseException?) -> (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    ReportIndexWithLogLevelAndException.instance

/**
 * Specific-user variant keyed by log level; all of its string stages take non-null values.
 */
private val reportIndexWithLogLevelToSpecificUser: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndexWithLogLevelToSpecificUserLambda.instance

/**
 * Declared with a non-null exception type, though the instance behind it also accepts null.
 */
private val reportIndexWithExceptionToSpecificUser: (GamebaseException) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndexWithExceptionToSpecificUser.instance

/**
 * Mutable map shared across calls; putGameInfo writes game ID and name into it, and fixedFields
 * copies it once.
 */
internal val globalFields = HashMap<String, String>()

/**
 * lazy evaluates this block only once, so entries added to globalFields after the first access
 * never appear here. Global entries are copied last and overwrite system fields that share a key.
 */
internal val fixedFields: HashMap<String, String> by lazy {
    GamebaseSystemInfo.getInstance().run {
        reportFields(
            "GBPlatform" to osCode.uppercase(),
            "GBDeviceModel" to deviceModel.toString(),
            "GBNativeSDKVersion" to sdkVersion,
            "GBCountryCodeUSIM" to countryCodeOfUSIM
        ).also { fields ->
            globalFields.forEach { (key, value) ->
                fields[key] = value
            }
        }
    }
}

/**
 * Fields that describe a failure; a success yields an empty map. The !! assumes that a non-success
 * result always comes with a non-null exception.
 */
internal val gbExceptionFields: (GamebaseException?) -> Map<String, Any> = { exception ->
    when (Gamebase.isSuccess(exception)) {
        true -> hashMapOf()
        // GBException holds a GamebaseException, so buildFields stores it as "txtGBException" with
        // the exception's text, while code and domain keep their plain keys.
        false -> reportFields(
            "GBException" to exception!!,
            "GBErrorCode" to exception.code,
            "GBErrorDomain" to exception.domain
        ).apply {
            // A cause adds its message, which becomes the text "null" when the message is null,
            // and a detail code. The detail code is the cause's own code when the cause is a
            // GamebaseException, otherwise "-1".
            exception.cause?.let { cause ->
                putAll(reportFields("GBDetailErrorMessage" to cause.message.toString()))
                putAll(if (cause is GamebaseException) {
                    reportFields("GBDetailErrorCode" to cause.code.toString())
                } else {
                    reportFields("GBDetailErrorCode" to (-1).toString())
                })
            }
            // Cancellation and external-library failures are flagged with "Y"; when they do not
            // apply, the keys are left out rather than set to "N".
            if (GamebaseError.isCanceled(exception)) {
                putAll(reportFields("GBIsUserCanceled" to "Y"))
            }
            if (GamebaseError.isExternalLibraryError(exception)) {
                putAll(reportFields("GBIsExternalLibraryError" to "Y"))
            }
        }
    }
}

internal val stabilityCodeSuffixWithException: (GamebaseException?) -> String =
    StabilityCodeSuffixWithException.instance

internal val stabilityCodeFunc: (String) -> (String) -> String =
    StabilityCodeFunc.instance

internal val stabilityCodeFuncWithException: (GamebaseException?) -> (String) -> (String) -> String =
    StabilityCodeFuncWithException.instance

internal val purchaseStabilityCodeFunc: (String) -> (String) -> String =
    PurchaseStabilityCodeFunc.instance

internal val purchaseStabilityCodeFuncWithException: (GamebaseException?) -> (String) -> (String) -> String =
    PurchaseStabilityCodeFuncWithException.instance

/**
 * Maps an exception to the log level that reportIndexWithException passes into reportIndex.
 */
internal val logLevel: (GamebaseException?) -> LogLevel =
    GetLogLevel.instance

// auth
val reportAuthWithProviderName: (GamebaseException?) -> (String) -> (Map<String, Any?>?) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportAuthWithProviderName.instance

/**
 * Like reportAuthWithProviderName, but without the provider-name stage.
 */
val reportAuthWithCredential: (GamebaseException?) -> (Map<String, Any?>?) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportAuthWithCredential.instance

val reportMappingForciblyWithProviderName: (GamebaseException?) -> (String?) -> (String) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportMappingForciblyWithProviderNameLambda.instance

val reportMappingForciblyWithCredential: (GamebaseException?) -> (String?) -> (Map<String, Any>?) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportMappingForciblyWithCredentialLambda.instance

// transfer
val reportTransfer: (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> Unit =
    ReportTransferLambda.instance

// purchase
val reportPurchaseWithLogLevel: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    ReportPurchaseWithLogLevelLambda.instance

/**
 * Takes an exception where reportPurchaseWithLogLevel takes a log level; the stages after that
 * have the same types.
 */
val reportPurchaseWithException: (GamebaseException?) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String?) -> (String) -> Unit =
    ReportPurchaseWithExceptionLambda.instance

/*
 * Helpers
 */
internal fun reportFields(vararg pairs: Pair<String, Any?>): HashMap<String, String> =
    buildFields(*pairs)

/**
 * Fields common to stability reports; see buildStabilityFields.
 */
internal fun stabilityFields(stabilityCode: String): Map<String, Any> =
    buildStabilityFields(stabilityCode)

/**
 * Must run before fixedFields is first read, or the game ID and name never reach it.
 */
internal fun initGameInfo(context: Context) {
    putGameInfo(context)
}

/**
 * Reports wrong API usage. The safe call skips the report when the core has no internalReport
 * object.
 */
internal fun reportInternal(
    funcName: String,
    errorLog: String,
    gbException: GamebaseException? = null,
    payload: JSONObject? = null
) {
    // gbException and payload default to null, so callers may pass only the function name and the
    // message.
    GamebaseCore.getInstance().internalReport?.reportWrongUsage(funcName, errorLog, gbException, payload)
}

// Null values are dropped; structured values are stored as text under a "txt"-prefixed key.
private fun buildFields(vararg pairs: Pair<String, Any?>): HashMap<String, String> = HashMap<String, String>().apply {
    // Pairs are filtered, converted, then collected with toMap, so a later pair replaces an
    // earlier one with the same resulting key. Example: "A" to 5 becomes "A" to "5", and "B" to a
    // Map becomes "txtB" to its JSON string.
    putAll(pairs
            .filter { pair -> pair.second != null }
            .map { pair ->
                when (val value = pair.second) {
                    is ValueObject, is JSONObject, is GamebaseException ->
                        ("txt" + pair.first) to value.toString()
                    is Map<*, *> ->
                        ("txt" + pair.first) to JsonUtil.toJSONString(value)
                    else ->
                        pair.first to value.toString()
                }
            }
            .toMap())
}

/**
 * A null package name leaves GBGameID unset.
 */
private fun putGameInfo(context: Context) {
    context.applicationInfo.packageName?.also { packageName ->
        globalFields["GBGameID"] = packageName
    }

    // getString throws when the label resource id does not resolve; the exception is swallowed, so
    // GBGameName is simply absent.
    try {
        val gameName = context.resources.getString(context.applicationInfo.labelRes)
        globalFields["GBGameName"] = gameName
    } catch (e: Exception) { }
}

/**
 * Collects the device, app and session fields sent with every stability report, reading most
 * values from GamebaseSystemInfo.
 */
private fun buildStabilityFields(stabilityCode: String): Map<String, Any> = GamebaseSystemInfo.getInstance().run {
    // Any failure reading the encrypted preference becomes null. Because toString is applied
    // later, null is sent as the text "null" instead of being dropped by buildFields.
    val lastLoggedInUserID = try {
        PreferencesUtil.getEncryptedString("auth_last_logged_in_user_id", null)
    } catch (exception: Exception) {
        null
    }
    val lastLoggedInIDP = try {
        PreferencesUtil.getEncryptedString("auth_last_logged_in_idp", null)
    } catch (exception: Exception) {
        null
    }
    // After initialization the live zone type is used; before it, the last persisted zone is used,
    // falling back to "real" on absence or error, which becomes "REAL" after uppercasing.
    val zoneType = if (GamebaseCore.getInstance().isInitialized) {
        zoneType
    } else {
        try { PreferencesUtil.getEncryptedString("init_last_user_zone_type", "real") ?: "real" }
        catch (exception: Exception) { "real" }
    }

    // guestUUID, deviceKey, displayLanguageCode and countryCodeOfDevice are passed without
    // toString, so a null value there is dropped by buildFields instead of being sent as "null".
    buildFields(
        "GBStabilityCode" to stabilityCode,
        "GBProjectAppID" to appId.toString(),
        "GBAppClientVersion" to appVersion.toString(),
        "GBServerAPIVersion" to serverApiVersion.toString(),
        "GBLaunchingZone" to zoneType.uppercase(),
        "GBGameEngine" to gameEngine.toString(),
        "GBGuestUUID" to guestUUID,
        "GBDeviceKey" to deviceKey,
        "GBDeviceLanguageCode" to deviceLanguageCode.toString(),
        "GBDisplayLanguageCode" to displayLanguageCode,
        "GBCountryCodeDevice" to countryCodeOfDevice,
        "GBStoreCode" to storeCode.toString(),
        "GBNetworkType" to networkName.toString().uppercase(),
        "GBCarrier" to carrierName.toString(),
        "GBLastLoggedInUserID" to lastLoggedInUserID.toString(),
        "GBLastLoggedInIDP" to lastLoggedInIDP.toString()
    )
}
