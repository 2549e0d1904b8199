package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.data.DataResult
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.network.NetworkClient
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.callback.CallbackNotifier
import com.pridalio.android.gamebase.iap.request.GetGamebaseProductsRequest
import com.pridalio.android.gamebase.iap.request.GetProductWithGamebaseProductIdRequest
import com.pridalio.android.gamebase.network.RequestCallback
import com.pridalio.android.gamebase.network.ServerResponse
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal open class GamebaseToastIap {

    /**
     * 발행하지 않은 구매 아이템 목록을 요청한다.
     * @param activity 작업을 수행할 Activity
     * @param callback 수행 결과를 전달받을 콜백
     *
     * @throws IllegalArgumentException activity가 null이거나,
     * 이미 종료된 상태인 경우 예외가 발생한다.
     */
    fun requestActivatedPurchases(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableReceipt?>?>?
    ) {
        // The null test cannot be true for a non-null Kotlin parameter, so only a finishing
        // activity makes require throw IllegalArgumentException, before any coroutine starts.
        require(!(null == activity || activity.isFinishing)) { "Activity is null or already finished." }

        CoroutineScope(Dispatchers.Main).launch {
            // Login is checked first so that no store query runs for a user who is not signed in;
            // the caller gets the login error and a null list.
            val loginError = loginErrorOf(this@GamebaseToastIap)
            if (!Gamebase.isSuccess(loginError)) {
                CallbackNotifier.notifyDataCallback(callback, null, loginError)
                return@launch
            }
            withContext(Dispatchers.Main) {
                val purchasable = purchasableOf(this@GamebaseToastIap)
                if (null != purchasable) {
                    purchasable.requestActivatedPurchases(
                        activity, storeCode
                    ) { receiptList: List<PurchasableReceipt?>?, error: GamebaseException? ->
                        if (null != receiptList) {
                            // Every receipt is forwarded as an event before the caller's callback,
                            // with the same error for each, so event listeners see the receipts
                            // first.
                            for (receipt in receiptList) {
                                forwardReceiptEvent(this@GamebaseToastIap, storeCode, receipt, error)
                            }
                        }
                        // The caller is notified even when receiptList is null, so it always gets
                        // exactly one result from the store reply.
                        CallbackNotifier.notifyDataCallback(
                            callback, receiptList, error
                        )
                    }
                } else {
                    // Without a purchasable the caller still gets a callback, with a null list and
                    // an unavailable error, never silence.
                    CallbackNotifier.notifyDataCallback(callback, null, IapErrors.purchasableUnavailable())
                }
            }
        }
    }

    /**
     * Unlike requestActivatedPurchases, this checks no login and calls the callback directly
     * rather than through CallbackNotifier.
     */
    private suspend fun requestItemListOfNotConsumedInternal(
        purchasable: GamebaseToastPurchasable?,
        activity: Activity?,
        storeCode: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt?>?>?
    ) {
        withContext(Dispatchers.Main) {
            if (null != purchasable) {
                purchasable.requestConsumablePurchases(
                    activity, storeCode
                ) { consumePurchaseList: List<PurchasableReceipt?>?, error: GamebaseException? ->
                    if (null != consumePurchaseList) {
                        for (receipt in consumePurchaseList) {
                            forwardReceiptEvent(
                                this@GamebaseToastIap,
                                storeCode,
                                receipt,
                                error
                            )
                        }
                    }
                    // The callback is optional; a null callback still lets the receipt events
                    // above be sent.
                    callback?.onCallback(consumePurchaseList, error)
                }
            } else {
                callback?.onCallback(null, IapErrors.purchasableUnavailable())
            }
        }
    }

    /**
     * The type parameter T is not used; the class only passes the list and error on unchanged.
     */
    private class DelegatingDataCallback<T>(private val callback: GamebaseDataCallback<List<PurchasableItem?>?>) :
        GamebaseDataCallback<List<PurchasableItem?>?> {
        override fun onCallback(purchasableItems: List<PurchasableItem?>?, e: GamebaseException?) {
            callback.onCallback(purchasableItems, e)
        }
    }

    /**
     * Same as DelegatingDataCallback, a plain pass-through; T is not used.
     */
    private class DelegatingItemCallback<T>(private val callback: GamebaseDataCallback<List<PurchasableItem?>?>) :
        GamebaseDataCallback<List<PurchasableItem?>?> {
        override fun onCallback(purchasableItems: List<PurchasableItem?>?, e: GamebaseException?) {
            callback.onCallback(purchasableItems, e)
        }
    }

    // Resumes the continuation with the single product found for a Gamebase product id.
    private class ProductResponseHandler(
        private val continuation: Continuation<Any>,
        private val productRequest: GetProductWithGamebaseProductIdRequest,
        private val iap: GamebaseToastIap?,
        private val productId: String?
    ) : RequestCallback {
        override fun onResponse(
            networkApi: NetworkClient,
            networkResult: ServerResponse?,
            exception: GamebaseException?
        ) {
            Logger.v(
                "GamebaseToastIap",
                "getProductWithGamebaseProductIdRequest($productId) : $networkResult"
            )

            // A transport error resumes with a null product and that exception, so the response
            // body is never read.
            if (!Gamebase.isSuccess(exception)) {
                continuation.resumeWith(Result.success(DataResult<GamebaseProduct?>(null, exception)))
                return
            }

            // The continuation is resumed exactly once on every path, always with Result.success;
            // failures travel inside the DataResult, not as a thrown exception.
            if (networkResult == null) {
                continuation.resumeWith(
                    Result.success(
                        DataResult<GamebaseProduct?>(
                            null, IapErrors.emptyResponse()
                        )
                    )
                )
            } else if (!networkResult.isSuccess()) {
                // A server-side failure is turned into an exception tagged with this class name
                // and the request name.
                val error =
                    networkResult.toException(GamebaseToastIap::class.java.name, productRequest.requestName())
                continuation.resumeWith(Result.success(DataResult<GamebaseProduct?>(null, error)))
            } else {
                // If parsing gives null, the product is null while the error stays the successful
                // exception, so callers must handle a null product without an error.
                val productResponse =
                    GamebaseProductResponse.fromJson(networkResult.toString())
                continuation.resumeWith(
                    Result.success(
                        DataResult<GamebaseProduct?>(
                            productResponse?.product, exception
                        )
                    )
                )
            }
        }
    }

    // Resumes the continuation with the product list of the requested item type.
    private class ProductListResponseHandler(
        private val continuation: Continuation<Any>,
        private val productsRequest: GetGamebaseProductsRequest,
        private val iap: GamebaseToastIap?,
        private val type: RequestItemType
    ) : RequestCallback {
        override fun onResponse(
            networkApi: NetworkClient,
            networkResult: ServerResponse?,
            exception: GamebaseException?
        ) {
            Logger.v(
                "GamebaseToastIap",
                "getGamebaseProducts($type) : $networkResult"
            )

            // As in ProductResponseHandler, a transport error short-circuits with a null list.
            if (!Gamebase.isSuccess(exception)) {
                continuation.resumeWith(Result.success(DataResult<List<GamebaseProduct?>?>(null, exception)))
                return
            }

            if (networkResult == null) {
                continuation.resumeWith(
                    Result.success(
                        DataResult<List<GamebaseProduct?>?>(
                            null, IapErrors.emptyResponse()
                        )
                    )
                )
            } else if (!networkResult.isSuccess()) {
                val error =
                    networkResult.toException(GamebaseToastIap::class.java.name, productsRequest.requestName())
                continuation.resumeWith(Result.success(DataResult<List<GamebaseProduct?>?>(null, error)))
            } else {
                val productsResponse =
                    GamebaseProductListResponse.fromJson(networkResult.toString())

                // An unreadable body yields an empty list rather than null for both item types.
                val productList: List<GamebaseProduct?> = when (type) {
                    RequestItemType.ALL ->
                        productsResponse?.products ?: emptyList<GamebaseProduct>()
                    // Valid products come first, then invalid ones; e.g. 3 valid and 2 invalid
                    // give a list of 5 whose first 3 are valid.
                    RequestItemType.ALL_WITH_INVALID -> {
                        val validProductList =
                            productsResponse?.products ?: emptyList<GamebaseProduct>()
                        val invalidProductList =
                            productsResponse?.invalidProducts ?: emptyList<GamebaseProduct>()
                        val totalProductList: MutableList<GamebaseProduct?> = ArrayList<GamebaseProduct?>()
                        totalProductList.addAll(validProductList)
                        totalProductList.addAll(invalidProductList)
                        totalProductList
                    }
                }
                // The successful exception is passed on, so a successful result carries the list
                // with no error.
                continuation.resumeWith(Result.success(DataResult<List<GamebaseProduct?>?>(productList, exception)))
            }
        }
    }
}
