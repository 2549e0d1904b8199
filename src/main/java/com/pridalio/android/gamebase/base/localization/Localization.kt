/*
 * Contract for looking up localized strings by language code, with a fallback lookup and per-key
 * value maps.
 */
package com.pridalio.android.gamebase.base.localization

interface Localization {
    val allStrings: Map<String, LocalizedString>
    val languageCodes: List<String>
    fun getStrings(languageCode: String): LocalizedString
    fun getFallbackStrings(languageCode: String): LocalizedString
    fun getLocalizedValues(localizedStringKey: String): Map<String, String>?
}
