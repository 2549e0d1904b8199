/*
 * Buys one product named by a Gamebase product id. The login check and the product-detail lookup
 * come first, and their failures go only to the callback. Next, on the main thread, the task asks
 * iap.purchasable to buy the item with its market item id, the Gamebase product id, the user info
 * JSON and the developer payload. Every outcome after the lookup is sent first to the purchase
 * listeners and then to the callback: the purchase result, an unavailable purchasable, or an
 * exception.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.callback.notifyDataCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestPurchaseByProductTask(
    private val iap: GamebaseToastIap,
    private val callback: GamebaseDataCallback<PurchasableReceipt>,
    private val gamebaseProductId: String,
    private val activity: Activity,
    private val developerPayload: String?
) {
    suspend fun run() {
        val loginError = iap.checkLogin()
        if (!Gamebase.isSuccess(loginError)) {
            callback.notifyDataCallback(null, loginError)
            return
        }

        val productResult = iap.suspendProductDetail(gamebaseProductId)

        if (!Gamebase.isSuccess(productResult.exception)) {
            callback.notifyDataCallback(null, productResult.exception)
            return
        }

        try {
            // A successful lookup is expected to carry data. A null here, or a null marketItemId
            // or gamebaseProductId below, throws a NullPointerException and ends up in the catch
            // block.
            val itemResult = productResult.data!!
            if (iap.purchasable != null) {
                // The store purchase is started on the main thread, while the checks before it run
                // on the caller's dispatcher.
                withContext(Dispatchers.Main) {
                    iap.purchasable?.purchase(
                        activity,
                        iap.storeCode,
                        itemResult.marketItemId!!,
                        itemResult.gamebaseProductId!!,
                        iap.createUserInfoJson(),
                        developerPayload
                    ) { receipt, error ->
                        iap.notifyPurchaseListeners(
                            iapAppKey = iap.configuration.appKey,
                            storeCode = iap.storeCode,
                            itemSeq = null,
                            gamebaseProductId = gamebaseProductId,
                            payload = developerPayload,
                            receipt = receipt,
                            gbException = error
                        )
                        callback.notifyDataCallback(receipt, error)
                    }
                }
            } else {
                iap.notifyPurchaseListeners(
                    iapAppKey = iap.configuration.appKey,
                    storeCode = iap.storeCode,
                    itemSeq = null,
                    gamebaseProductId = gamebaseProductId,
                    payload = developerPayload,
                    receipt = null,
                    gbException = IapErrors.purchasableUnavailable()
                )
                callback.notifyDataCallback(null, IapErrors.purchasableUnavailable())
            }
        } catch (e: Exception) {
            // Any exception here, including those from the non-null assertions, is wrapped as
            // error 4999 under the GamebaseToastIap class name, so listeners and callback still
            // hear of it.
            val error = GamebaseError.newError(GamebaseToastIap::class.java.name, 4999, e)
            iap.notifyPurchaseListeners(
                iapAppKey = iap.configuration.appKey,
                storeCode = iap.storeCode,
                itemSeq = null,
                gamebaseProductId = gamebaseProductId,
                payload = developerPayload,
                receipt = null,
                gbException = error
            )
            callback.notifyDataCallback(null, error)
        }
    }
}
