/*
 * Base for in-app purchase socket requests aimed at the iap-backend service. The API version, app
 * id and access token are read from shared state when each request is built, then init adds
 * storeCode when known.
 */
package com.pridalio.android.gamebase.iap.request

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.reportInternal
import com.pridalio.android.gamebase.websocket.WebSocketRequest

internal open class PurchaseRequest(apiId: String) : WebSocketRequest(
    "iap-backend",
    apiId,
    GamebaseSystemInfo.getInstance().serverApiVersion.toString(),
    GamebaseSystemInfo.getInstance().appId.toString(),
    Gamebase.getAccessToken(),
    5
) {
    init {
        val systemInfo = GamebaseSystemInfo.getInstance()

        if (systemInfo.storeCode != null) {
            val storeCode = systemInfo.storeCode ?: throw NullPointerException()
            putParameter("storeCode", storeCode)
        } else {
            // Without a store code the request is still built, lacking that parameter, and the gap
            // is reported internally.
            reportInternal(
                "PurchaseRequest.init",
                "storeCode is null",
                null
            )
        }
    }

    companion object {}
}
