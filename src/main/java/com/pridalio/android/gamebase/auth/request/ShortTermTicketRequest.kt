package com.pridalio.android.gamebase.auth.request

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.websocket.WebSocketRequest

/**
 * Asks the gateway for a short-term ticket for the user, for the given purpose, valid for
 * expiresIn minutes ("gateway" / "issueShortTermTicket").
 */
internal class ShortTermTicketRequest(userId: String?, purpose: String?, expiresIn: Int) : WebSocketRequest(
    "gateway",
    "issueShortTermTicket",
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(),
    5
) {
    /**
     * System info and the access token are read when the request is built, so a later login does
     * not change this request.
     */
    init {
        putParameter("userId", userId)
        putParameter("purpose", purpose)
        putParameter("expiresIn", expiresIn)
    }
}
