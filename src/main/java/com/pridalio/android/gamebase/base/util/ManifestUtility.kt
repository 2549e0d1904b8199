/*
 * Reads typed values from the app's manifest meta-data bundle. readMetaData does the lookup and
 * returns a MetaValue of the requested kind or MissingValue. The getters unwrap it into a pair of
 * value and optional INVALID_PARAMETER error, substituting the caller's default on failure.
 * showErrorLog gates every warning and stack trace.
 */
package com.pridalio.android.gamebase.base.util

import android.content.Context
import android.content.pm.PackageManager
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger

object ManifestUtility {
    fun readMetaData(context: Context, res: MetaValue, showErrorLog: Boolean = true): MetaValue {
        val key = res.name
        try {
            val info = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            // An app with no meta-data has a null bundle; the exception this raises is caught
            // below and also gives MissingValue.
            if (!info.metaData.containsKey(key)) {
                logMissingKey(key, showErrorLog)
                return MetaValue.MissingValue
            }

            return when (res) {
                is MetaValue.StringValue -> {
                    // A key holding a non-string value reads as null and becomes an empty string.
                    MetaValue.StringValue(key, info.metaData.getString(key).orEmpty())
                }

                is MetaValue.BooleanValue -> {
                    // Bundle.getBoolean returns false when the stored value is not a boolean.
                    MetaValue.BooleanValue(key, info.metaData.getBoolean(key))
                }

                else -> {
                    // Only MissingValue reaches here, and it is returned unchanged.
                    logMissingKey(key, showErrorLog)
                    res
                }
            }
        } catch (e: Exception) {
            if (showErrorLog) {
                e.printStackTrace()
            }

            logMissingKey(key, showErrorLog)
            return MetaValue.MissingValue
        }
    }

    fun getStringMetaData(
        context: Context,
        key: String,
        defaultValue: String?,
        showErrorLog: Boolean = true
    ): Pair<String?, GamebaseException?> {
        val metaValue = readMetaData(context, MetaValue.StringValue(key), showErrorLog)
        val value = (metaValue as? MetaValue.StringValue)?.value

        // Blank counts as absent, so an entry of whitespace returns the default with an error.
        return if (!value.isNullOrBlank()) {
            value to null
        } else {
            logMissingKey(key, showErrorLog)
            defaultValue to GamebaseError.newErrorWithAppendMessage(
                "com.pridalio.android.gamebase.base.util.ManifestUtility", GamebaseError.INVALID_PARAMETER, errorMessages(key)
            )
        }
    }

    fun getBooleanMetaData(
        context: Context,
        key: String,
        defaultValue: Boolean,
        showErrorLog: Boolean = true
    ): Pair<Boolean, GamebaseException?> {
        val metaValue = readMetaData(context, MetaValue.BooleanValue(key), showErrorLog)
        // Any BooleanValue, false included, is a success; only MissingValue falls back to the
        // default.
        return when (metaValue) {
            is MetaValue.BooleanValue -> metaValue.value to null
            else -> {
                logMissingKey(key, showErrorLog)
                defaultValue to GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.base.util.ManifestUtility", GamebaseError.INVALID_PARAMETER, errorMessages(key)
                )
            }
        }
    }

    private fun logMissingKey(key: String, showErrorLog: Boolean) {
        if (showErrorLog) {
            Logger.w("ManifestUtility", errorMessages(key))
        }
    }

    /**
     * For key "a" this yields "Failed to read 'a' from meta-data."
     */
    private val errorMessages: (key: String) -> String = { key ->
        "Failed to read '${key}' from meta-data."
    }
}
