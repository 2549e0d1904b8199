/*
 * Buys an item named by its item sequence number. After the login check, the task calls
 * purchasable.purchase on the main thread. The result lambda first notifies the purchase
 * listeners, with the itemSeq and no product id or payload, and then the callback.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.callback.notifyDataCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestPurchaseTask(
    private val iap: GamebaseToastIap,
    private val callback: GamebaseDataCallback<PurchasableReceipt>,
    private val activity: Activity,
    private val itemSeq: Long
) {
    suspend fun run() {
        val loginError = iap.checkLogin()
        if (!Gamebase.isSuccess(loginError)) {
            callback.notifyDataCallback(null, loginError)
            return
        }
        withContext(Dispatchers.Main) {
            iap.purchasable?.purchase(
                activity, iap.storeCode, itemSeq, iap.createUserInfoJson()
            ) { receipt, error ->
                iap.notifyPurchaseListeners(
                    iapAppKey = iap.configuration.appKey,
                    storeCode = iap.storeCode,
                    itemSeq = itemSeq,
                    gamebaseProductId = null,
                    payload = null,
                    receipt = receipt,
                    gbException = error
                )
                callback.notifyDataCallback(receipt, error)
            } ?: callback.notifyDataCallback(null, IapErrors.purchasableUnavailable())
        }
    }
}
