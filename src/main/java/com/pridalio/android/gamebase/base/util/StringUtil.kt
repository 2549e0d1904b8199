package com.pridalio.android.gamebase.base.util

import java.util.Locale

object StringUtil {
    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value.isNullOrEmpty()

    /**
     * The first character upper-cased ("fcm" gives "Fcm"); null or empty is returned as is.
     */
    @JvmStatic
    fun capitalize(value: String?): String? =
        value?.replaceFirstChar { it.titlecase(Locale.ROOT) }
}
