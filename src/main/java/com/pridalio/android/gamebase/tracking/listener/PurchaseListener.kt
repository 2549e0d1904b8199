/*
 * Analytics listener with one callback that carries the IAP app key, the store code, the item and
 * product ids, the payload, the receipt, taaUserLevel and the error.
 */
package com.pridalio.android.gamebase.tracking.listener

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

/**
 * Told of every purchase result, failures included.
 */
interface PurchaseListener : AnalyticsListener {
    /**
     * Every argument is nullable, so implementers handle null for each one.
     */
    fun onPurchase(
        iapAppKey: String?,
        storeCode: String?,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        purchasableReceipt: PurchasableReceipt?,
        taaUserLevel: Int?,
        gbException: GamebaseException?
    )
}
