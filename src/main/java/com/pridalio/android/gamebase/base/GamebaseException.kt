package com.pridalio.android.gamebase.base

import com.pridalio.android.gamebase.base.util.toJson
import org.json.JSONException
import org.json.JSONObject

/**
 * A Gamebase error: the domain (the class or module that raised it), the error code, a message,
 * an optional cause and extra values. It travels as JSON (see [toJsonString] and [from]).
 */
open class GamebaseException @JvmOverloads constructor(
    val domain: String,
    val code: Int,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {

    /**
     * A later putExtra with the same key replaces the earlier value.
     */
    private val extras = LinkedHashMap<String, Any?>()

    fun putExtra(key: String, value: Any?) {
        extras[key] = value
    }

    /**
     * The cause is nested under "error" in the same form, so [from] rebuilds the whole chain.
     */
    fun toJson(): JSONObject {
        val json = JSONObject().put("domain", domain).put("code", code).put("message", message)
        if (extras.isNotEmpty()) {
            json.put("extras", JSONObject(extras as Map<*, *>))
        }
        cause?.let { cause ->
            if (cause != this) {
                json.put("error", cause.toJson())
            }
        }
        return json
    }

    fun toJsonString(): String = toJson().toString()

    override fun toString(): String = toJsonString()

    companion object {
        /**
         * Rebuilds an exception written by [toJsonString]; a cause comes back as a
         * GamebaseException. Null for a null, empty or malformed string.
         */
        @JvmStatic
        fun from(jsonString: String?): GamebaseException? {
            if (jsonString.isNullOrEmpty()) {
                return null
            }
            return try {
                from(JSONObject(jsonString))
            } catch (e: JSONException) {
                null
            }
        }

        private fun from(json: JSONObject): GamebaseException {
            // Causes are rebuilt innermost first, so each outer exception is created with its
            // cause.
            val cause = json.optJSONObject("error")?.let { from(it) }
            // A missing message stays null rather than becoming an empty string.
            val message = if (json.has("message")) json.getString("message") else null
            // A missing domain becomes an empty string, and a missing code becomes -1.
            val exception = GamebaseException(json.optString("domain"), json.optInt("code", -1), message, cause)
            json.optJSONObject("extras")?.let { extras ->
                extras.keys().forEach { key -> exception.putExtra(key, extras.get(key)) }
            }
            return exception
        }
    }
}
