package com.pridalio.android.gamebase.base.localization

/**
 * The localized strings of one language.
 */
interface LocalizedString {
    val localizedKeys: List<String>
    /**
     * The return type is non-null, so every key must get a String or an exception.
     */
    fun getLocalizedValue(localizedStringKey: String): String
}
