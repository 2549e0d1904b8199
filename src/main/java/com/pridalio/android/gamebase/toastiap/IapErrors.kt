/*
 * Builds the GamebaseExceptions of the IAP module under one domain: code 10 when no purchase
 * adapter exists, and 4999 when the websocket or its response is missing.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException

/**
 * The errors GamebaseToastIap gives when the store adapter or the server can't answer.
 */
internal object IapErrors {
    /**
     * The domain shared by all three errors.
     */
    private const val DOMAIN = "com.pridalio.android.gamebase.toastiap.GamebaseToastIap"

    fun purchasableUnavailable(): GamebaseException =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, 10, "Purchase adapter is not exist")

    fun webSocketUnavailable(): GamebaseException =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, 4999, "'webSocket' is null")

    fun emptyResponse(): GamebaseException =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, 4999, "webSocket response is null")
}
