package com.pridalio.android.gamebase.base

import java.util.Locale

/**
 * Reads Locale.getDefault() on each call, so a locale change is seen.
 */
object LocaleUtil {
    /**
     * The device's language as an ISO 639 code such as "en" or "ko".
     */
    @JvmStatic
    fun getDeviceLanguageCode(): String = Locale.getDefault().language
}
