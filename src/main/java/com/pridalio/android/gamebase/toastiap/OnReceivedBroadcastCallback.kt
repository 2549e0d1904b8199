/*
 * A stateless Kotlin function object kept as one shared instance, which Java reaches through
 * getInstance. It is called with the result of a receipt query, and each receipt in that result is
 * passed to two kinds of listeners.
 */
package com.pridalio.android.gamebase.toastiap

import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage

/**
 * Answers the not-consumed query that a store broadcast starts: each receipt goes to the receipt
 * listeners and, as a "purchaseUpdated" event, to the event handlers.
 */
internal class OnReceivedBroadcastCallback private constructor() : (List<PurchasableReceipt>?, GamebaseException?) -> Unit {
    override fun invoke(receiptList: List<PurchasableReceipt>?, error: GamebaseException?) {
        // A failed query or a null list delivers nothing; an empty list reaches no listener
        // either.
        if (!Gamebase.isSuccess(error) || receiptList == null) {
            return
        }
        // With no toastIap the receipts are dropped without a log.
        val iap = GamebaseCore.getInstance().toastIap ?: return
        for (receipt in receiptList) {
            // The error passed on here is one that Gamebase.isSuccess accepted above.
            iap.notifyReceiptListeners(iap.storeCode, receipt, error)
            GamebaseEventHandlerManager.notifyAllHandlers(GamebaseEventMessage("purchaseUpdated", receipt.toJsonString()))
        }
    }

    companion object {
        private val instance = OnReceivedBroadcastCallback()

        @JvmStatic
        fun getInstance(): OnReceivedBroadcastCallback = instance
    }
}
