package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.callback.CallbackNotifier.notifyDataCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestPurchaseTask(
    private val iap: GamebaseToastIap,
    private val callback: GamebaseDataCallback,
    private val activity: Activity,
    private val itemSeq: Long
) {
    /**
     * Buys a store item by item sequence; a login failure is reported without contacting the
     * store.
     */
    suspend fun run() {
        val loginError = GamebaseToastIap.loginErrorOf(iap)
        if (!Gamebase.isSuccess(loginError)) {
            notifyDataCallback(callback, null, loginError)
            return
        }
        // The purchase flow is started on the main thread because it opens store UI on the given
        // activity.
        withContext(Dispatchers.Main) {
            GamebaseToastIap.purchasableOf(iap)?.purchase(
                activity, iap.storeCode, itemSeq, GamebaseToastIap.userInfoOf(iap)
            ) { receipt, error ->
                GamebaseToastIap.forwardPurchaseEvent(
                    iap = iap,
                    appId = GamebaseToastIap.configurationOf(iap).appKey,
                    marketCode = iap.storeCode,
                    itemSeq = itemSeq,
                    gamebaseProductId = null,
                    developerPayload = null,
                    receipt = receipt,
                    error = error
                )
                // Every result is also forwarded as a purchase event, with no Gamebase product id
                // or payload known here.
                notifyDataCallback(callback, receipt, error)
            } ?: notifyDataCallback(callback, null, ErrorFactory.create())
        }
    }
}
