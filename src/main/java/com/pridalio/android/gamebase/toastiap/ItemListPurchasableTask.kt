/*
 * Builds the list of items a user can buy by asking the Gamebase server for its item list and the
 * store SDK for product details at the same time, then joining the two. A failed login check stops
 * the task before either request starts. Both requests run as async children of one
 * coroutineScope; the server result is checked before the store result, and the first failure goes
 * to the callback with null data. Each item returned is a clone of a store item carrying the
 * server's product id and name.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.callback.notifyDataCallback
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class ItemListPurchasableTask(
    private val iap: GamebaseToastIap,
    private val callback: GamebaseDataCallback<List<PurchasableItem?>?>,
    private val requestItemType: GamebaseToastIap.RequestItemType,
    private val activity: Activity
) {

    suspend fun run() = coroutineScope {
        val loginError = iap.checkLogin()
        if (!Gamebase.isSuccess(loginError)) {
            callback.notifyDataCallback(null, loginError)
            return@coroutineScope
        }

        // Both requests start before either is awaited, so they overlap; an early return still
        // waits for the other child to finish, because coroutineScope only completes when all its
        // children do.
        val gbServerDeferred = async { iap.suspendItemList(requestItemType) }
        val iapSdkDeferred = async { iap.suspendRequestProductDetails(activity, requestItemType) }

        val gbServerProductResult = gbServerDeferred.await()
        if (!Gamebase.isSuccess(gbServerProductResult.exception)) {
            callback.notifyDataCallback(null, gbServerProductResult.exception)
            return@coroutineScope
        }

        val iapSdkProductResult = iapSdkDeferred.await()
        if (!Gamebase.isSuccess(iapSdkProductResult.exception)) {
            callback.notifyDataCallback(null, iapSdkProductResult.exception)
            return@coroutineScope
        }

        // Only products known to both the Gamebase server and the store are returned,
        // with the Gamebase product info merged into a copy of the store item.
        val items = gbServerProductResult.data?.filterNotNull()?.map {
            // Items are matched by marketItemId, and find takes the first store match. A server
            // item with no match becomes null and is dropped by the outer filterNotNull.
            val sdkProduct = iapSdkProductResult.data?.find { sdkProduct ->
                sdkProduct.marketItemId == it.marketItemId
            }?.let {
                iap.cloneItem(it)
            }

            sdkProduct?.apply {
                gamebaseProductId = it.gamebaseProductId
                itemName = it.gamebaseProductName
                // An item stays active only if both sources say so, e.g. store true and server
                // false gives false.
                isActive = this.isActive && it.isActive
            }
        }?.filterNotNull() ?: emptyList()

        callback.notifyDataCallback(items, null)
    }
}
