package com.pridalio.android.gamebase.base

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * JSON through Gson. Numbers read into untyped values (maps) stay Long when they have no fraction,
 * so large ids keep every digit.
 */
object JsonUtil {
    /**
     * With LONG_OR_DOUBLE, 12345678901234567 stays an exact Long. Gson's default would read it as
     * a Double and lose digits.
     */
    private val gson: Gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()

    /**
     * Gson gives null for null or empty input.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, classOfT: Class<T>): T = gson.fromJson(json, classOfT)

    @JvmStatic
    fun toJson(src: Any?): String = gson.toJson(src)

    @JvmStatic
    fun toJSONString(src: Any?): String = toJson(src)

    @JvmStatic
    fun toJSONObject(src: Any?): JSONObject = JSONObject(toJson(src))

    @JvmStatic
    fun toMap(json: String?): Map<String, Any?> =
        gson.fromJson(json, object : TypeToken<Map<String, Any?>>() {}.type)
}
