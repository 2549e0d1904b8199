// Stand-in for the store's billing SDK and its purchase adapter (the real one talks to the store
// app on the device and the IAP server, which can't be had here); PurchaseProvider creates it by
// this class name. It sells from the catalogue a test gives it ([catalogue]) and answers product
// details from it: active items are for sale, inactive ones are listed as not for sale. Every
// purchase is unpaid, answered with an error, unless a test's own call to [payNextPurchase] lets
// the next one be paid; that one gives a receipt for what was bought. Paid receipts are kept:
// consumable ones answer the not-consumed query, the others the activated one. A test's call to
// [purchaseOutsideGame] completes a paid purchase outside the game (bought or redeemed elsewhere):
// its receipt is kept too, and the store's "purchases updated" broadcast is sent.
package com.pridalio.android.toastgb.iap

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class ToastGbPurchasable : GamebaseToastPurchasable {
    // Nothing to set up: there is no store app or IAP server to connect to.
    override fun init(configuration: GamebaseToastIapConfiguration) {
    }

    override fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit
    ) {
        val items = catalogue.toList()
        callback(items.filter { it.isActive }, items.filterNot { it.isActive }, null)
    }

    override fun purchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        userInfo: JSONObject,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        val item = catalogue.find { it.itemSeq == itemSeq }
        buy(item, item?.gamebaseProductId, null, callback)
    }

    override fun purchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        userInfo: JSONObject,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        buy(catalogue.find { it.marketItemId == marketItemId }, gamebaseProductId, developerPayload, callback)
    }

    private fun buy(
        item: PurchasableItem?,
        gamebaseProductId: String?,
        payload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    ) {
        if (item == null || !item.isActive) {
            callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER, "The item is not for sale"))
            return
        }
        if (!paysNext.getAndSet(false)) {
            callback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, NOT_PAID, "The purchase was not paid"))
            return
        }
        val receipt = PurchasableReceipt(
            UUID.randomUUID().toString(), item.itemSeq, item.marketItemId, gamebaseProductId, item.productType, payload
        )
        receipts.add(receipt)
        callback(receipt, null)
    }

    override fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    ) {
        callback(receipts.filter { isConsumable(it) }, null)
    }

    override fun requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableReceipt?>?, GamebaseException?) -> Unit
    ) {
        callback(receipts.filterNot { isConsumable(it) }, null)
    }

    private fun isConsumable(receipt: PurchasableReceipt): Boolean =
        receipt.productType.isNullOrEmpty() || receipt.productType == CONSUMABLE

    companion object {
        private const val DOMAIN = "com.pridalio.android.toastgb.iap.ToastGbPurchasable"
        const val NOT_PAID = 4999
        const val CONSUMABLE = "CONSUMABLE"

        /** The items the store sells; a test fills it. */
        @JvmStatic
        val catalogue: MutableList<PurchasableItem> = CopyOnWriteArrayList()
        private val receipts = CopyOnWriteArrayList<PurchasableReceipt>()
        private val paysNext = AtomicBoolean(false)

        /** Lets the next purchase be paid. */
        @JvmStatic
        fun payNextPurchase() {
            paysNext.set(true)
        }

        /**
         * Completes a paid purchase of the catalogue's item outside the game, keeps its receipt and
         * sends the store's "purchases updated" broadcast with the given context.
         */
        @JvmStatic
        fun purchaseOutsideGame(context: Context, marketItemId: String): PurchasableReceipt {
            val item = catalogue.first { it.marketItemId == marketItemId }
            val receipt = PurchasableReceipt(UUID.randomUUID().toString(), item.itemSeq, item.marketItemId, null, item.productType, null)
            receipts.add(receipt)
            context.sendBroadcast(Intent("com.android.vending.billing.PURCHASES_UPDATED"))
            return receipt
        }

        /** Empties the catalogue and the kept receipts, and takes back an unused payment. */
        @JvmStatic
        fun clear() {
            catalogue.clear()
            receipts.clear()
            paysNext.set(false)
        }
    }
}
