package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.ValueObject

/**
 * What the store gives for a paid purchase: the payment's sequence and what was bought.
 */
class PurchasableReceipt(
    val paymentSeq: String,
    val itemSeq: Long,
    val marketItemId: String?,
    val gamebaseProductId: String?,
    val productType: String?,
    val payload: String?
) : ValueObject()
