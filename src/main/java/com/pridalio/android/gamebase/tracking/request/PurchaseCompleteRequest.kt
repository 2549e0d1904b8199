package com.pridalio.android.gamebase.tracking.request

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.websocket.WebSocketRequest

/**
 * Tells the server a purchase completed ("tracking" / "completePurchase"); the user's game data goes
 * with it when there is some.
 */
internal class PurchaseCompleteRequest(paymentSeq: String, gameUserData: GameUserData?, baseInfo: AnalyticsBaseInfo) : WebSocketRequest(
    "tracking",
    "completePurchase",
    baseInfo.apiVersion,
    baseInfo.appId,
    baseInfo.accessToken,
    5
) {
    init {
        // userId goes under "parameters" and the other fields under "payload", as in the other
        // tracking requests. 5 is maxRetry.
        putParameter("userId", baseInfo.userId)
        putPayload("appVersion", baseInfo.appVersion)
        putPayload("idPCode", baseInfo.idPCode)
        putPayload("thirdIdPCode", baseInfo.thirdIdPCode)
        putPayload("paymentSeq", paymentSeq)
        // userData goes in only when gameUserData is non-null; otherwise the payload has no
        // "userData" key. userId is a parameter, while the rest goes in the payload.
        gameUserData?.let { putPayload("userData", it.toMap()) }
    }
}
