package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * An item of the store's catalogue, joined with its Gamebase product. It travels as JSON:
 * [toString] writes it and [from] reads it back.
 */
class PurchasableItem(
    var itemSeq: Long = 0,
    var marketItemId: String? = null,
    var gamebaseProductId: String? = null,
    var itemName: String? = null,
    var productType: String? = null,
    var isActive: Boolean = false
) : ValueObject() {
    companion object {
        /**
         * This reads back what toString writes, so an item can travel as a string and be rebuilt
         * here.
         */
        @JvmStatic
        fun from(json: String): PurchasableItem = fromJson(json, PurchasableItem::class.java)
    }
}
