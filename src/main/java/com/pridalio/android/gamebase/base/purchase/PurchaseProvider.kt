/*
 * Loads the billing module's adapter class by name through reflection and builds it with its
 * no-argument constructor.
 */
package com.pridalio.android.gamebase.base.purchase

import com.pridalio.android.gamebase.base.PurchaseInitException

/**
 * Creates the store's purchase adapter from the billing module on the class path.
 */
object PurchaseProvider {
    private const val PURCHASABLE_CLASS_NAME = "com.pridalio.android.toastgb.iap.ToastGbPurchasable"

    @JvmStatic
    @Throws(PurchaseInitException::class)
    fun newToastPurchasable(): GamebaseToastPurchasable {
        try {
            return Class.forName(PURCHASABLE_CLASS_NAME).getDeclaredConstructor().newInstance() as GamebaseToastPurchasable
        } catch (e: Exception) {
            // Any failure is rethrown as PurchaseInitException with the original as its cause: an
            // absent class, no such constructor, or a class that is not a
            // GamebaseToastPurchasable.
            throw PurchaseInitException("The purchase adapter '$PURCHASABLE_CLASS_NAME' could not be created", e)
        }
    }
}
