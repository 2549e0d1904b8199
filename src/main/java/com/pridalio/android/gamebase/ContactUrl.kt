/*
 * Builds and checks the query parameters for a contact request, then joins them into a URL.
 * parseContactUrlType turns the csType string into a ContactUrlType. Both buildContactParams and
 * validateContactRequest act only on NONE, which is what a null or empty csType gives.
 * buildContactParams fills a map with URL-encoded app and device values, joinQueryParams turns
 * that map into a string of "&key=value" pairs, and appendQuery attaches the string to a URL with
 * the right separator.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.contact.ContactUrlType
import java.net.URI
import java.net.URLEncoder

const val CHARSET_NAME = "utf-8"

fun validateContactParams(csType: String?, userId: String?, accessToken: String?) = validateContactRequest(csType, userId, accessToken)

/**
 * A string that matches no constant name gives NOT_DEFINED instead of letting valueOf throw;
 * valueOf matches names case-sensitively.
 */
private fun parseContactUrlType(type: String?): ContactUrlType =
    if (type.isNullOrEmpty()) {
        ContactUrlType.NONE
    } else {
        try {
            ContactUrlType.valueOf(type)
        } catch (e: IllegalArgumentException) {
            ContactUrlType.NOT_DEFINED
        }
    }

fun urlEncode(value: String): String = URLEncoder.encode(value, CHARSET_NAME)

/**
 * Returns a new HashMap on each call. Only a NONE type fills it; any other type gives an empty
 * map. Values are encoded here, so joinQueryParams can join them as they are.
 */
fun buildContactParams(csType: String?, gamebaseSystemInfo: GamebaseSystemInfo, configuration: ContactConfiguration? = null) =
    hashMapOf<String, String>().also {
        val contactUrlType = parseContactUrlType(csType)
        when (contactUrlType) {
            ContactUrlType.NONE -> {
                // storeCode
                gamebaseSystemInfo.storeCode?.let { storeCode -> it["storeCode"] = urlEncode(storeCode) }
                // clientVersion
                it["clientVersion"] = urlEncode("${gamebaseSystemInfo.appVersion}")
                // sdkVersion
                it["sdkVersion"] = urlEncode(gamebaseSystemInfo.sdkVersion)
                // deviceModel
                it["deviceModel"] = urlEncode(gamebaseSystemInfo.deviceModel)
                // osVersion
                it["osVersion"] = urlEncode(gamebaseSystemInfo.osVersion)
                // deviceCountryCode
                it["deviceCountryCode"] = urlEncode(gamebaseSystemInfo.countryCodeOfDevice)
                // usimCountryCode
                it["usimCountryCode"] = urlEncode(gamebaseSystemInfo.countryCodeOfUSIM)
                // osCode
                it["osCode"] = urlEncode(GamebaseSystemInfo.getInstance().osCodeForGamebaseServer)
                // 추가 파라미터
                configuration?.extraData?.takeIf { extraData -> extraData.isNotEmpty() }?.let { notNullExtraData ->
                    val jsonString = JsonUtil.toJson(notNullExtraData)
                    // Added only when the configuration exists and its extraData is non-empty; the
                    // whole map is serialized to one JSON string and encoded as a single value.
                    it["extraData"] = urlEncode(jsonString)
                }
            }
            // 현재 없음
            else -> {
            }
        }
    }

/**
 * The second element is null on both branches. For NONE, the request is valid only when userId and
 * accessToken are both non-empty; any other type is logged and reported, and always gives false.
 */
private fun validateContactRequest(csType: String?, userId: String?, accessToken: String?): Pair<Boolean, GamebaseException?> {
    val isValid = !userId.isNullOrEmpty() && !accessToken.isNullOrEmpty()
    return when (parseContactUrlType(csType)) {
        ContactUrlType.NONE -> Pair(isValid, null)
        else -> {
            "Invalid csType : \"$csType\"".let { error ->
                Logger.w("GamebaseContact", error)
                reportInternal("GamebaseContact.requestContactURL", error)
            }
            Pair(false, null)
        }
    }
}

/**
 * Values are not encoded here. For example, {a=1, b=2} gives "&a=1&b=2" in the map's iteration
 * order. A null or empty map gives "". appendQuery strips the leading "&".
 */
fun joinQueryParams(params: Map<String, String>?): String =
    params?.takeIf { it.isNotEmpty() }?.map { "&${it.key}=${it.value}" }?.joinToString(separator = "")?.let {
        "$it"
    } ?: ""

/**
 * URL에 쿼리(String)을 붙입니다.
 *
 * @param url String 타입 URL
 * @param query String 타입 쿼리
 * @return String 타입 URL
 */
fun appendQuery(url: String, query: String?): String {
    // Strips one leading occurrence of char; null or empty input gives "".
    fun removeAndStartsWith(query: String?, char: String): String {
        val nonNullQuery = query?.takeIf { it.isNotEmpty() } ?: ""
        if (nonNullQuery.isEmpty()) {
            return ""
        }
        return if (nonNullQuery.startsWith(char)) {
            nonNullQuery.substring(char.length)
        } else {
            nonNullQuery
        }
    }

    // URL이 QueryString을 가지고 있는지 여부를 판단하는 로직
    fun hasNoQueryInUrl(url: String): Boolean =
        try {
            // URI를 생성하고, 이게 만약 query를 가지고 있다면, URI.getQuery함수는 null을 반환하지 않는다.
            (URI(url).query?.isEmpty() ?: true)
        } catch (e: Exception) {
            // When the string cannot be parsed as a URI, falls back to looking for a literal "?".
            !url.contains("?")
        }

    // For example, "&a=1" becomes "a=1"; an empty result returns url unchanged.
    val query = removeAndStartsWith(query, "&")
    val hasNoQuery = hasNoQueryInUrl(url)
    return when {
        query.isEmpty() -> url
        else -> when {
            hasNoQuery -> "$url?$query"
            else -> "$url&$query"
        }
    }
}

fun noop() {
}
