/*
 * Reads the TOAST logger app key, crash-reporter flag and service zone from application metadata.
 * Each read tries ManifestUtility first and falls back to FallbackMetaUtility when that read does
 * not succeed. The public getters only delegate to private loaders. Only the app key result
 * carries an error; the other two settings fall back to defaults, crash reporting on and REAL.
 */
package com.pridalio.android.gamebase.toastlogger

import android.content.Context
import com.pridalio.android.ServiceZone
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.metadata.FallbackMetaUtility
import com.pridalio.android.gamebase.base.util.ManifestUtility
import com.pridalio.android.gamebase.base.util.MetaValue

object ToastLoggerSettings {
    private const val TAG = "GamebaseToastLogger"
    private const val MANIFEST_APP_KEY_KEY = "gamebase_toast_logger_app_key"
    private const val MANIFEST_ENABLE_CRASH_REPORTER_KEY = "gamebase_toast_logger_enable_crash_reporter"
    private const val MANIFEST_SERVICE_ZONE_KEY = "gamebase_toast_logger_service_zone"

    fun getAppKey(context: Context): Pair<String?, GamebaseException?> {
        return loadAppKey(context)
    }

    fun isCrashReporterEnabled(context: Context): Boolean {
        return loadCrashReporterEnabled(context)
    }

    fun getServiceZone(context: Context): ServiceZone {
        return loadServiceZone(context)
    }

    private fun loadAppKey(context: Context): Pair<String?, GamebaseException?> {
        // When the manifest read fails, the fallback result is returned unchanged, so a failure in
        // both sources surfaces the fallback's error.
        var appKeyResult = ManifestUtility.getStringMetaData(context, MANIFEST_APP_KEY_KEY, null, false)
        if(!Gamebase.isSuccess(appKeyResult.second)){
            appKeyResult = FallbackMetaUtility.getStringMetaData(context, MANIFEST_APP_KEY_KEY, null, false)
        }
        return appKeyResult
    }

    private fun loadCrashReporterEnabled(context: Context): Boolean {
        // The default is true, so a missing entry keeps crash reporting on. Only the boolean half
        // is returned, so any read error is dropped here.
        var crashReporterEnableResult = ManifestUtility.getBooleanMetaData(context, MANIFEST_ENABLE_CRASH_REPORTER_KEY, true, false)
        if(!Gamebase.isSuccess(crashReporterEnableResult.second)){
            crashReporterEnableResult = FallbackMetaUtility.getBooleanMetaData(context, MANIFEST_ENABLE_CRASH_REPORTER_KEY, true, false)
        }
        return crashReporterEnableResult.first
    }

    private fun loadServiceZone(context: Context): ServiceZone {
        val defaultServiceZone = ServiceZone.REAL
        var metaValue = ManifestUtility.readMetaData(context, MetaValue.StringValue(MANIFEST_SERVICE_ZONE_KEY), false)
        // Any result that is not a StringValue triggers the fallback read, whatever form the
        // manifest read used to report absence.
        if(metaValue !is MetaValue.StringValue){
            metaValue = FallbackMetaUtility.readMetaData(context, MetaValue.StringValue(MANIFEST_SERVICE_ZONE_KEY), false)
        }
        return if (metaValue is MetaValue.StringValue) {
            // Any exception from the conversion is logged at verbose level and REAL is used, so a
            // bad zone name never stops the settings read.
            try {
                ServiceZone.toServiceZone(metaValue.value, defaultServiceZone)
            } catch (e: Exception) {
                Logger.v(TAG, "Fail to convert " + metaValue.value + " to ServiceZone : " + e.message)
                defaultServiceZone
            }
        } else {
            Logger.v(TAG, "The define of the service zone is not exist. '" + MANIFEST_SERVICE_ZONE_KEY + "'. " +
                    "Set 'ServiceZone = REAL' by default.")
            defaultServiceZone
        }
    }
}
