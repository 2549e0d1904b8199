package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.callback.CallbackNotifier.notifyDataCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestPurchaseByProductTask(
    private val iap: GamebaseToastIap,
    private val callback: GamebaseDataCallback,
    private val gamebaseProductId: String,
    private val activity: Activity,
    private val developerPayload: String
) {
    /**
     * Buys by Gamebase product id: the product detail is looked up first to get its market item
     * id, then the store purchase is started with the developer payload.
     */
    suspend fun run() {
        val loginError = GamebaseToastIap.loginErrorOf(iap)
        if (!Gamebase.isSuccess(loginError)) {
            notifyDataCallback(callback, null, loginError)
            return
        }

        val productResult = iap.suspendProductDetail(gamebaseProductId)

        if (!Gamebase.isSuccess(productResult.exception)) {
            notifyDataCallback(callback, null, productResult.exception)
            return
        }

        try {
            // A missing product, market item id or Gamebase product id throws here and is handled
            // by the catch below as error code 4999.
            val itemResult = productResult.data!!
            // Checked before switching threads so the no-purchasable case still forwards a
            // purchase event and reports an error; inside the main-thread block a null result
            // reports nothing.
            if (GamebaseToastIap.purchasableOf(iap) != null) {
                withContext(Dispatchers.Main) {
                    GamebaseToastIap.purchasableOf(iap)?.purchase(
                        activity,
                        iap.storeCode,
                        itemResult.marketItemId!!,
                        itemResult.gamebaseProductId!!,
                        GamebaseToastIap.userInfoOf(iap),
                        developerPayload
                    ) { receipt, error ->
                        GamebaseToastIap.forwardPurchaseEvent(
                            iap = iap,
                            appId = GamebaseToastIap.configurationOf(iap).appKey,
                            marketCode = iap.storeCode,
                            itemSeq = null,
                            gamebaseProductId = gamebaseProductId,
                            developerPayload = developerPayload,
                            receipt = receipt,
                            error = error
                        )
                        notifyDataCallback(callback, receipt, error)
                    }
                }
            } else {
                // Failures are forwarded as purchase events too, with the same app key, store and
                // payload as a real attempt.
                GamebaseToastIap.forwardPurchaseEvent(
                    iap = iap,
                    appId = GamebaseToastIap.configurationOf(iap).appKey,
                    marketCode = iap.storeCode,
                    itemSeq = null,
                    gamebaseProductId = gamebaseProductId,
                    developerPayload = developerPayload,
                    receipt = null,
                    error = ErrorFactory.create()
                )
                notifyDataCallback(callback, null, ErrorFactory.create())
            }
        } catch (e: Exception) {
            // Any exception raised while starting the purchase becomes a Gamebase error with code
            // 4999, forwarded and then reported once through the callback.
            val error = GamebaseError.newError(GamebaseToastIap::class.java.name, 4999, e)
            GamebaseToastIap.forwardPurchaseEvent(
                iap = iap,
                appId = GamebaseToastIap.configurationOf(iap).appKey,
                marketCode = iap.storeCode,
                itemSeq = null,
                gamebaseProductId = gamebaseProductId,
                developerPayload = developerPayload,
                receipt = null,
                error = error
            )
            notifyDataCallback(callback, null, error)
        }
    }
}
