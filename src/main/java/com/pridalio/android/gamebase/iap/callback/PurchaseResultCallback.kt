/*
 * Reports one purchase outcome with its identifiers, receipt and any error.
 */
package com.pridalio.android.gamebase.iap.callback

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

interface PurchaseResultCallback : IapCallback {
    /**
     * Every argument is nullable, so handle each being absent.
     */
    fun onPurchaseResult(iapAppKey: String?, storeCode: String?, itemSeq: Long?, gamebaseProductId: String?, payload: String?, purchasableReceipt: PurchasableReceipt?, gbException: GamebaseException?)
}
