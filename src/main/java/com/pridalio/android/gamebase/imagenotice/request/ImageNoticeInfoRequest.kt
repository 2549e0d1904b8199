package com.pridalio.android.gamebase.imagenotice.request

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.websocket.WebSocketRequest

/**
 * Asks the "launching" server for the image notices of this app (apiId "getImageNotices"), with
 * the current access token if there is one; a failed send is retried up to 3 times.
 */
internal class ImageNoticeInfoRequest : WebSocketRequest(
    "launching",
    "getImageNotices",
    GamebaseSystemInfo.getInstance().serverApiVersion,
    GamebaseSystemInfo.getInstance().appId,
    Gamebase.getAccessToken(),
    3
)
