package com.pridalio.android.gamebase.terms.request

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.websocket.WebSocketRequest
import org.json.JSONObject

/**
 * Sends the user's agreement to the terms ("terms" / "updateTerms"); each key of the payload
 * (e.g. "contents") goes into the request payload as it stands.
 */
internal class UpdateTermsRequest(termsSeq: Int, userId: String, payload: JSONObject) : WebSocketRequest(
    "terms",
    "updateTerms",
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(),
    5
) {
    init {
        putParameter("userId", userId)
        putParameter("termsSeq", termsSeq)
        // Keys follow JSONObject's order; for example {"contents":[...]} becomes the payload key
        // "contents".
        payload.keys().forEach { putPayload(it, payload.get(it)) }
    }
}
