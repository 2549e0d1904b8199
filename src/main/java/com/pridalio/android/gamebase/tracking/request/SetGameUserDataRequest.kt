/*
 * Builds a tracking request from AnalyticsBaseInfo and a GameUserData, using the base info's API
 * version, app id and access token.
 */
package com.pridalio.android.gamebase.tracking.request

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.websocket.WebSocketRequest

/**
 * Sends the user's merged game data ("tracking" / "setGameUserData").
 */
internal class SetGameUserDataRequest(gameUserData: GameUserData, baseInfo: AnalyticsBaseInfo) : WebSocketRequest(
    "tracking",
    "setGameUserData",
    baseInfo.apiVersion,
    baseInfo.appId,
    baseInfo.accessToken,
    5
) {
    /**
     * Only userId is a parameter. The app version, IdP codes and game data map go in the payload;
     * values still null before login are put as they are.
     */
    init {
        putParameter("userId", baseInfo.userId)
        putPayload("appVersion", baseInfo.appVersion)
        putPayload("idPCode", baseInfo.idPCode)
        putPayload("thirdIdPCode", baseInfo.thirdIdPCode)
        putPayload("userData", gameUserData.toMap())
    }
}
