/*
 * Splits a URL string into scheme, host, the "action" query value and the other query parameters,
 * and treats two URLs as equal when all of these match. A null or unparsable string leaves every
 * part null and params empty.
 */
package com.pridalio.android.gamebase.imagenotice

import java.net.URI

internal class ImageNoticeUrl(val url: String?) {

    var scheme: String? = null
    var host: String? = null
    var action: String? = null
    val params = mutableMapOf<String, String>()

    init {
        try {
            URI(url ?: throw NullPointerException()).let { uri ->
                scheme = uri.scheme
                host = uri.host
                // Pairs without "=" are dropped; "action=click&id=3" gives action "click" and
                // params {id=3}. For "a=b=c" only "b" is stored for "a".
                uri.query?.split("&")?.filter { it.contains("=") }?.forEach { query ->
                    query.split("=").also {
                        if (it.size > 1) {
                            if (it[0] == "action") {
                                action = it[1]
                            } else {
                                params[it[0]] = it[1]
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun equals(other: Any?): Boolean {
        return (other is ImageNoticeUrl) &&
                scheme == other.scheme &&
                host == other.host &&
                action == other.action &&
                hasSameParams(other.params)
    }

    /**
     * Built from the same fields as equals, so equal URLs hash alike.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (scheme?.hashCode() ?: 0)
        result = 31 * result + (host?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + params.hashCode()
        return result
    }

    /**
     * Equal only when sizes match and every key maps to the same value; a non-map argument gives
     * false.
     */
    private fun hasSameParams(other: Any?): Boolean {
        try {
            val otherMap = (other as Map<*, *>)

            if (params.size != otherMap.size) {
                return false
            }

            params.forEach { entry ->
                val key = entry.key
                val value = entry.value

                if (!otherMap.containsKey(key) || otherMap[key] != value) {
                    return false
                }
            }
        } catch (ignored: Exception) {
            return false
        }

        return true
    }

}
