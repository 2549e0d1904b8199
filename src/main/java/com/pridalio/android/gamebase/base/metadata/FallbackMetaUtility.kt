/*
 * Reads a named setting from the app's string or bool resources, as a second source for settings
 * the manifest meta-data lacks. readMetaData does the lookup and turns every failure into
 * MetaValue.MissingValue. getStringMetaData and getBooleanMetaData wrap it and return either the
 * value with a null error, or the caller's default with an invalid-parameter GamebaseException
 * that names the key. Warnings are logged only when showErrorLog is true.
 */
package com.pridalio.android.gamebase.base.metadata

import android.content.Context
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.util.MetaValue

/**
 * The second source of the settings ManifestUtility reads from meta-data: app resources of the
 * same name, of type "string" or "bool" (the MetaValue's type).
 */
object FallbackMetaUtility {
    private const val DOMAIN = "com.pridalio.android.gamebase.base.metadata.FallbackMetaUtility"

    fun readMetaData(context: Context, res: MetaValue, showErrorLog: Boolean): MetaValue {
        val key = res.name
        return try {
            // The MetaValue's type picks which resource type is searched, so a bool resource is
            // never found through a StringValue request. An id of 0 means no resource of that name
            // and type exists.
            val id = context.resources.getIdentifier(key, res.type, context.packageName)
            when {
                id == 0 -> MetaValue.MissingValue
                res is MetaValue.StringValue -> MetaValue.StringValue(key, context.resources.getString(id))
                res is MetaValue.BooleanValue -> MetaValue.BooleanValue(key, context.resources.getBoolean(id))
                else -> MetaValue.MissingValue
            }
        } catch (e: Exception) {
            // A failed lookup, such as a resource in a format getString or getBoolean cannot read,
            // also counts as missing instead of throwing.
            MetaValue.MissingValue
        }.also {
            if (it == MetaValue.MissingValue) {
                logMissingKey(key, showErrorLog)
            }
        }
    }

    /**
     * A missing or blank value gives [defaultValue] with error code 3.
     */
    fun getStringMetaData(
        context: Context,
        key: String,
        defaultValue: String?,
        showErrorLog: Boolean
    ): Pair<String?, GamebaseException?> {
        val value = (readMetaData(context, MetaValue.StringValue(key), showErrorLog) as? MetaValue.StringValue)?.value
        // A blank resource, e.g. "  ", counts as missing and gives the default with an error.
        // readMetaData logs nothing for it, because it returned a StringValue.
        return if (!value.isNullOrBlank()) value to null else defaultValue to missingError(key)
    }

    fun getBooleanMetaData(
        context: Context,
        key: String,
        defaultValue: Boolean,
        showErrorLog: Boolean
    ): Pair<Boolean, GamebaseException?> {
        return when (val metaValue = readMetaData(context, MetaValue.BooleanValue(key), showErrorLog)) {
            is MetaValue.BooleanValue -> metaValue.value to null
            else -> defaultValue to missingError(key)
        }
    }

    private fun missingError(key: String): GamebaseException =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER, "Failed to read '$key' from resources.")

    private fun logMissingKey(key: String, showErrorLog: Boolean) {
        if (showErrorLog) {
            Logger.w("FallbackMetaUtility", "Failed to read '$key' from resources.")
        }
    }
}
