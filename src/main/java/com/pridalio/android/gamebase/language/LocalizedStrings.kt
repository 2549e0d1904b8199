/*
 * Holds one language's key-to-text table. A lookup of a missing key returns defaultValue, which is
 * "-" unless given, instead of null. The map is kept by reference, so later changes to it show
 * through.
 */
package com.pridalio.android.gamebase.language

import com.pridalio.android.gamebase.base.localization.LocalizedString

class LocalizedStrings(
    languageCode: String,
    localizedStrings: Map<String, String>,
    defaultValue: String = "-"
) : LocalizedString {
    val languageCode: String

    val localizedStrings: Map<String, String>

    // returned for keys that have no localized value
    val defaultValue: String
    /**
     * Listed in the map's own iteration order.
     */
    override val localizedKeys: List<String>
        get() = localizedStrings.keys.toList()

    override fun getLocalizedValue(localizedStringKey: String): String {
        return localizedStrings[localizedStringKey] ?: defaultValue
    }

    init {
        this.languageCode = languageCode
        this.localizedStrings = localizedStrings
        this.defaultValue = defaultValue
    }
}
