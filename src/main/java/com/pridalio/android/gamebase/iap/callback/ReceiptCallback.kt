/*
 * Delivers a receipt result; storeCode is non-null, the receipt may be null.
 */
package com.pridalio.android.gamebase.iap.callback

import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt

interface ReceiptCallback : IapCallback {
    fun onReceiptResult(storeCode: String, purchasableReceipt: PurchasableReceipt?)
}
