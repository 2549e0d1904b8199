package com.pridalio.android.gamebase.base

import com.pridalio.android.gamebase.base.log.Logger

object MetaDataReader {
    /**
     * The static String field [fieldName] of the class named [className], read by reflection;
     * null when the class or the field is not there.
     */
    @JvmStatic
    fun getMetaData(className: String, fieldName: String, showErrorLog: Boolean): String? {
        return try {
            val field = Class.forName(className).getDeclaredField(fieldName)
            // Lets private fields be read too.
            field.isAccessible = true
            // A non-String value throws ClassCastException, which the catch turns into null, as
            // for a missing field.
            field.get(null) as String?
        } catch (e: Exception) {
            if (showErrorLog) {
                Logger.w("MetaDataReader", "Failed to read '$className.$fieldName' : ${e.message}")
            }
            null
        }
    }
}
