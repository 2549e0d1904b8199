package com.pridalio.android.gamebase.base.util

import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

private const val UNKNOWN_ERROR_CODE = -1

/**
 * 예외를 json으로 변환합니다. GamebaseException은 자체 toJson() 결과를 사용합니다.
 */
fun Throwable?.toJson(): JSONObject {
    // A null receiver gives an empty object rather than throwing.
    if (this == null) {
        return JSONObject()
    }
    if (this is GamebaseException) {
        return this.toJson()
    }
    // Non-Gamebase throwables get code -1 and the class string as domain, and the cause is nested
    // recursively under "error".
    val json = JSONObject().put("domain", this.javaClass.toString()).put("code", UNKNOWN_ERROR_CODE)
        .put("message", this.message)
    this.cause?.let { cause ->
        // 원인이 자기 자신이면 무한 재귀가 되므로 제외합니다.
        if (cause != this) {
            json.put("error", cause.toJson())
        }
    }
    return json
}

fun Throwable?.toJsonString(): String {
    return toJson().toString()
}
