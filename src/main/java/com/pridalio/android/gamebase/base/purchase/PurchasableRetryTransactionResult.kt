package com.pridalio.android.gamebase.base.purchase

/**
 * The receipts a retried transaction completed and those it could not.
 */
class PurchasableRetryTransactionResult {
    /**
     * Both lists are null until they are assigned, and null is not the same as empty.
     */
    var successList: List<PurchasableReceipt>? = null
    var failList: List<PurchasableReceipt>? = null
}
