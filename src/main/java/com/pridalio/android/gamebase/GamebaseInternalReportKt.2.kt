package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.logger.LogLevel
import org.json.JSONObject

// reportIndex
val reportIndex: (GamebaseException) -> (LogLevel) -> ((String) -> (String) -> String) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndex.instance

val reportIndexWithLogLevel: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndexWithLogLevel.instance

val reportIndexWithException: (GamebaseException) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndexWithException.instance

val reportIndexWithLogLevelAndException: (GamebaseException) -> (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndexWithLogLevelAndException.instance

private val reportIndexWithLogLevelToSpecificUser: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndexWithLogLevelToSpecificUser.instance

private val reportIndexWithExceptionToSpecificUser: (GamebaseException) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportIndexWithExceptionToSpecificUser.instance

internal val globalFields = HashMap<String, String>()

/**
 * Built once on first access, so globalFields is copied only at that moment. initGameInfo must run
 * before any report touches fixedFields, or GBGameID and GBGameName never appear.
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

internal val gbExceptionFields: (GamebaseException?) -> Map<String, Any> = { exception ->
    when (Gamebase.isSuccess(exception)) {
        true -> hashMapOf()
        // A non-success result is treated as carrying a non-null exception; the !! throws if it
        // does not.
        false -> reportFields(
            "GBException" to exception!!,
            "GBErrorCode" to exception.code,
            "GBErrorDomain" to exception.domain
        ).apply {
            // Detail fields are added only when a cause exists; without one, neither
            // GBDetailErrorMessage nor GBDetailErrorCode is present.
            exception.cause?.let { cause ->
                putAll(reportFields("GBDetailErrorMessage" to cause.message.toString()))
                putAll(if (cause is GamebaseException) {
                    reportFields("GBDetailErrorCode" to cause.code.toString())
                } else {
                    // A cause that is not a GamebaseException has no Gamebase code, so -1 marks
                    // it.
                    reportFields("GBDetailErrorCode" to (-1).toString())
                })
            }
            // Flags are written only as "Y"; absence means no, never "N".
            if (GamebaseError.isCanceled(exception)) {
                putAll(reportFields("GBIsUserCanceled" to "Y"))
            }
            if (GamebaseError.isExternalLibraryError(exception)) {
                putAll(reportFields("GBIsExternalLibraryError" to "Y"))
            }
        }
    }
}

internal val stabilityCodeSuffixWithException: (GamebaseException) -> String =
    GetStabilityCodeSuffixWithException.instance

internal val stabilityCodeFunc: (String) -> (String) -> String =
    GetStabilityCodeFunc.instance

internal val stabilityCodeFuncWithException: (GamebaseException) -> (String) -> (String) -> String =
    GetStabilityCodeFuncWithException.instance

internal val purchaseStabilityCodeFunc: (String) -> (String) -> String =
    GetPurchaseStabilityCodeFunc.instance

internal val purchaseStabilityCodeFuncWithException: (GamebaseException) -> (String) -> (String) -> String =
    GetPurchaseStabilityCodeFuncWithException.instance

internal val logLevel: (GamebaseException) -> LogLevel =
    GetLogLevel.instance

// auth
val reportAuthWithProviderName: (GamebaseException) -> (String) -> (Map<String, Any>) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportAuthWithProviderName.instance

val reportAuthWithCredential: (GamebaseException) -> (Map<String, Any>) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportAuthWithCredential.instance

val reportMappingForciblyWithProviderName: (GamebaseException) -> (String) -> (String) -> (Map<String, Any>) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportMappingForciblyWithProviderName.instance

val reportMappingForciblyWithCredential: (GamebaseException) -> (String) -> (Map<String, Any>) -> (String) -> (GamebaseInternalReport) -> (String) -> (String) -> Unit =
    ReportMappingForciblyWithCredential.instance

// transfer
val reportTransfer: (GamebaseException) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> Unit =
    ReportTransfer.instance

// purchase
val reportPurchaseWithLogLevel: (LogLevel) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportPurchaseWithLogLevel.instance

val reportPurchaseWithException: (GamebaseException) -> (GamebaseInternalReport) -> (Map<String, Any>) -> (String) -> (String) -> (String) -> Unit =
    ReportPurchaseWithException.instance

/*
 * Helpers
 */
internal fun reportFields(vararg pairs: Pair<String, Any>): HashMap<String, String> =
    buildFields(*pairs)

/**
 * Returns the per-report context fields. They are read at call time, unlike fixedFields.
 */
internal fun stabilityFields(stabilityCode: String): Map<String, Any> =
    buildStabilityFields(stabilityCode)

internal fun initGameInfo(context: Context) {
    putGameInfo(context)
}

internal fun reportInternal(
    funcName: String,
    errorLog: String,
    gbException: GamebaseException? = null,
    payload: JSONObject? = null
) {
    // When no internalReport exists the call does nothing, so reports made before it is set are
    // lost.
    GamebaseCore.getInstance().internalReport?.report(funcName, errorLog, gbException, payload)
}

// Null values are dropped; structured values are stored as text under a "txt"-prefixed key.
private fun buildFields(vararg pairs: Pair<String, Any?>): HashMap<String, String> = HashMap<String, String>().apply {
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

private fun putGameInfo(context: Context) {
    // Written into globalFields, which reaches reports only through fixedFields' one-time copy.
    context.applicationInfo.packageName?.also { packageName ->
        globalFields["GBGameID"] = packageName
    }

    // A missing or zero labelRes makes getString throw; the name is then omitted rather than
    // failing initialization.
    try {
        val gameName = context.resources.getString(context.applicationInfo.labelRes)
        globalFields["GBGameName"] = gameName
    } catch (e: Exception) { }
}

private fun buildStabilityFields(stabilityCode: String): Map<String, Any> = GamebaseSystemInfo.getInstance().run {
    // Preference read failures are swallowed so building report fields can never throw from here.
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
    // Before initialization the live zone type is not used, so the last stored zone is taken,
    // falling back to "real" and reported as "REAL".
    val zoneType = if (GamebaseCore.getInstance().isInitialized) {
        zoneType
    } else {
        try { PreferencesUtil.getEncryptedString("init_last_user_zone_type", "real") ?: "real" }
        catch (exception: Exception) { "real" }
    }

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
