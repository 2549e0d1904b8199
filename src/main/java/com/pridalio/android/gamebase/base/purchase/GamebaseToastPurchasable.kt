package com.pridalio.android.gamebase.base.purchase

import android.app.Activity
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PurchaseInitException
import org.json.JSONObject

/**
 * The store's purchase adapter, as GamebaseToastIap calls it. Each call answers its callback once.
 */
interface GamebaseToastPurchasable {
    /**
     * A failed setup is thrown here instead of being reported through a callback.
     */
    @Throws(PurchaseInitException::class)
    fun init(configuration: GamebaseToastIapConfiguration)

    /**
     * Answers the items the store sells and, second, the ones it has but can't sell now.
     */
    fun requestProductDetails(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableItem>?, List<PurchasableItem>?, GamebaseException?) -> Unit
    )

    /**
     * This buys by itemSeq. The overload below buys by the store's item id and the Gamebase
     * product id.
     */
    fun purchase(
        activity: Activity,
        storeCode: String,
        itemSeq: Long,
        userInfo: JSONObject,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    )

    /**
     * developerPayload is the only input here that may be null.
     */
    fun purchase(
        activity: Activity,
        storeCode: String,
        marketItemId: String,
        gamebaseProductId: String,
        userInfo: JSONObject,
        developerPayload: String?,
        callback: (PurchasableReceipt?, GamebaseException?) -> Unit
    )

    /**
     * Answers the paid consumable purchases not yet consumed.
     */
    fun requestConsumablePurchases(
        activity: Activity?,
        storeCode: String,
        callback: (List<PurchasableReceipt>?, GamebaseException?) -> Unit
    )

    /**
     * Answers the paid purchases that stay active (not consumable, such as subscriptions).
     */
    fun requestActivatedPurchases(
        activity: Activity,
        storeCode: String,
        callback: (List<PurchasableReceipt?>?, GamebaseException?) -> Unit
    )
}
