/*
 * Builds the setLevelUpData tracking request from AnalyticsBaseInfo, a LevelUpData and a
 * GameUserData, using the base info's API version, app id and access token.
 */
package com.pridalio.android.gamebase.tracking.request

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.websocket.WebSocketRequest

/**
 * Sends a level-up with the user's game data ("tracking" / "setLevelUpData").
 */
internal class SetLevelUpDataRequest(levelUpData: LevelUpData, gameUserData: GameUserData, baseInfo: AnalyticsBaseInfo) : WebSocketRequest(
    "tracking",
    "setLevelUpData",
    baseInfo.apiVersion,
    baseInfo.appId,
    baseInfo.accessToken,
    5
) {
    /**
     * These are the same user and IdP fields as in SetGameUserDataRequest, plus the level and its
     * time taken from levelUpData, then the game data map.
     */
    init {
        putParameter("userId", baseInfo.userId)
        putPayload("appVersion", baseInfo.appVersion)
        putPayload("idPCode", baseInfo.idPCode)
        putPayload("thirdIdPCode", baseInfo.thirdIdPCode)
        putPayload("userLevel", levelUpData.userLevel)
        putPayload("levelUpTime", levelUpData.levelUpTime)
        putPayload("userData", gameUserData.toMap())
    }
}
