/*
 * Reads an Android raw resource named by the target into one text string. It returns null and logs
 * an error when the resource can't be found, opened or read. Callers get the text directly from
 * load, or wrapped as a LocalizedStringsResult through the inherited loadResult methods.
 */
package com.pridalio.android.gamebase.language

import android.content.Context
import com.pridalio.android.gamebase.base.log.Logger
import java.io.BufferedReader
import java.io.InputStreamReader

class FileStringLoader : LocalizedStringLoader() {
    override fun load(context: Context, target: String): String? {
        var target = target
        var localizedRawStrings: String? = null
        // raw resource identifiers carry no file extension
        if (target.lastIndexOf(".") >= 0) {
            // Only the last dot counts, so "strings.json" becomes "strings" and "a.b.json" becomes
            // "a.b".
            target = target.substring(0, target.lastIndexOf("."))
        }
        try {
            val res = context.resources
            // getIdentifier returns 0 when no raw resource has that name, and openRawResource then
            // throws, which the catch below turns into a null result.
            val inputStream = res.openRawResource(res.getIdentifier(target, "raw", context.packageName))
            val streamReader = InputStreamReader(inputStream)
            val reader = BufferedReader(streamReader)
            localizedRawStrings = reader.readText()
            inputStream.close()
        } catch (e: Exception) {
            Logger.e(
                "GamebaseStringLoader",
                "Could not load resource file. This file does not exist or has invalid format."
            )
        }
        return localizedRawStrings
    }

    companion object
}
