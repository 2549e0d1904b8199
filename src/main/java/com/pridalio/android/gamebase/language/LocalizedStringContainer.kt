/*
 * Holds localized string tables keyed by lowercased language code, kept in insertion order, and
 * answers lookups against them. Tables enter through loadFromJson, putLanguage,
 * putLocalizedStrings, putAllLanguages or mergeFrom. Every path except mergeFrom lowercases the
 * code with Locale.ROOT. Looking up an unknown language returns a new empty table rather than
 * null, so callers get the default value for every key.
 */
package com.pridalio.android.gamebase.language

import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.localization.Localization
import java.util.Locale

class LocalizedStringContainer : Localization {
    /**
     * Backs allStrings. Insertion order fixes the order of languageCodes, and putting a code that
     * is already present replaces its table without moving it.
     */
    private val languages = LinkedHashMap<String, LocalizedStrings>()
    fun clearAll() {
        allStrings.clear()
    }

    override fun getStrings(languageCode: String): LocalizedStrings {
        return getFallbackStrings(languageCode.lowercase(Locale.ROOT))
    }

    override fun getFallbackStrings(languageCode: String): LocalizedStrings {
        // "EN" and "en" reach the same entry. For an unknown code the empty table built below is
        // returned but not stored.
        var localizedStrings = allStrings[languageCode.lowercase(Locale.ROOT)]
        if (localizedStrings == null) {
            localizedStrings = LocalizedStrings(languageCode.lowercase(Locale.ROOT), LinkedHashMap())
        }
        return localizedStrings
    }

    fun hasLanguage(languageCode: String): Boolean {
        return allStrings[languageCode.lowercase(Locale.ROOT)] != null
    }

    fun loadFromJson(localizedRawStrings: String) {
        var localizedStrings: MutableMap<String, MutableMap<String, String>>
        localizedStrings = try {
            // The input is expected to be a JSON object of language code to a key/value object. If
            // parsing throws, an empty map is used instead, so the container is left unchanged
            // rather than the call failing.
            JsonUtil.fromJson(localizedRawStrings, Map::class.java) as MutableMap<String, MutableMap<String, String>>
        } catch (e: Exception) {
            Logger.e(
                "GamebaseLocalizedStringContainer",
                "Could not load resource file. This file does not exist or has invalid format."
            )
            LinkedHashMap()
        }
        putAllLanguages(localizedStrings)
    }

    override val languageCodes: List<String>
        get() = allStrings.keys.toList()

    override fun getLocalizedValues(localizedStringKey: String): Map<String, String> {
        val localizedValues: MutableMap<String, String> = LinkedHashMap()
        for ((key, localizedStrings) in allStrings) {
            // A language is left out when its value equals its table's default, whether the key is
            // missing or the stored text is itself "-". Example: en has "ok" = "OK" and ko lacks
            // "ok", giving {en=OK}.
            if (localizedStrings.getLocalizedValue(localizedStringKey) != localizedStrings.defaultValue) {
                localizedValues[key] = localizedStrings.getLocalizedValue(localizedStringKey)
            }
        }
        return localizedValues
    }

    override val allStrings: MutableMap<String, LocalizedStrings>
        get() = languages

    fun mergeFrom(gamebaseLocalizedStringContainer: LocalizedStringContainer) {
        // Entries are copied as they stand, without lowercasing, and overwrite same-code entries
        // here. The LocalizedStrings objects end up shared by both containers.
        allStrings.putAll(gamebaseLocalizedStringContainer.allStrings)
    }

    fun putLanguage(languageCode: String, localizedStringsMap: Map<String, String>) {
        allStrings[languageCode.lowercase(Locale.ROOT)] =
            LocalizedStrings(languageCode.lowercase(Locale.ROOT), localizedStringsMap)
    }

    fun putLocalizedStrings(gamebaseLocalizedStrings: LocalizedStrings) {
        putLanguage(gamebaseLocalizedStrings.languageCode.lowercase(Locale.ROOT), gamebaseLocalizedStrings.localizedStrings)
    }

    fun putAllLanguages(localizedStringsMap: Map<String, Map<String, String>>) {
        // Codes that lowercase to the same value collide, so "EN" followed by "en" keeps only the
        // second table.
        for (entry in localizedStringsMap.entries) {
            allStrings[entry.key.lowercase(Locale.ROOT)] =
                LocalizedStrings(entry.key.lowercase(Locale.ROOT), entry.value)
        }
    }

    companion object
}
