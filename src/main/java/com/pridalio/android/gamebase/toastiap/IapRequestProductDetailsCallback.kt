/*
 * Adapts a three-argument product-details callback into the resumption of a suspended coroutine,
 * so the waiting caller gets one DataResult holding the chosen item list and the error. The
 * request type decides whether only the first list is returned or the not-purchased items are
 * appended to it.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.data.DataResult
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class IapRequestProductDetailsCallback(
    private val cont: Continuation<DataResult<List<PurchasableItem>>>,
    private val iap: GamebaseToastIap,
    private val activity: Activity,
    private val requestType: GamebaseToastIap.RequestItemType
) : (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit {
    override fun invoke(itemList: List<PurchasableItem>?, notPurchasedItem: List<PurchasableItem>?, error: GamebaseException?) {
        // A null list becomes empty, so an error-only callback still resumes with an empty list.
        // The inferred type is a collection, which is why toList() is applied on resume.
        var newItemList = itemList ?: emptySet()

        when (requestType) {
            GamebaseToastIap.RequestItemType.ONLY_VALID -> {
                // Only the valid items are returned.
            }
            GamebaseToastIap.RequestItemType.ALL -> {
                // For ALL, 2 valid items and 1 not-purchased item give a 3-item list, valid ones
                // first.
                newItemList = newItemList + (notPurchasedItem ?: emptySet())
            }
        }
        cont.resume(DataResult(newItemList.toList(), error))
    }
}
