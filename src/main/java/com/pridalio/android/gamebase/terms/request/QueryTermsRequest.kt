package com.pridalio.android.gamebase.terms.request

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.websocket.WebSocketRequest

/**
 * Asks the server for the terms the user has agreed to ("terms" / "queryTerms").
 */
internal class QueryTermsRequest(userId: String?) : WebSocketRequest(
    "terms",
    "queryTerms",
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(),
    5
) {
    init {
        // userId may be null; the 5 above is the retry count, as in ImageNoticeInfoRequest.
        putParameter("userId", userId)
    }
}
