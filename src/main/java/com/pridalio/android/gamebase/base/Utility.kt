package com.pridalio.android.gamebase.base

import com.pridalio.android.gamebase.base.log.Logger
import java.lang.reflect.Modifier

object Utility {
    /**
     * The values of the static String fields of the class named [className], in declaration
     * order; empty when the class is not there.
     */
    @JvmStatic
    fun getStringsInClass(className: String, showErrorLog: Boolean): List<String> {
        // Any failure, not only a missing class, is caught and gives an empty list.
        return try {
            Class.forName(className).declaredFields
                .filter { Modifier.isStatic(it.modifiers) && it.type == String::class.java }
                .mapNotNull { it.isAccessible = true; it.get(null) as String? }
        } catch (e: Exception) {
            if (showErrorLog) {
                Logger.w("Utility", "Failed to read the strings of '$className' : ${e.message}")
            }
            emptyList()
        }
    }
}
