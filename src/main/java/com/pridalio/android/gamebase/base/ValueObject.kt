package com.pridalio.android.gamebase.base

/**
 * Base of the data classes that travel as JSON: [toJsonString] writes the fields, [fromJson]
 * reads them back.
 */
abstract class ValueObject {
    fun toJsonString(): String = JsonUtil.toJson(this)

    /**
     * toString gives the JSON, so logging an object writes all of its fields.
     */
    override fun toString(): String = toJsonString()

    companion object {
        @JvmStatic
        fun <T> fromJson(json: String?, classOfT: Class<T>): T = JsonUtil.fromJson(json, classOfT)
    }
}
