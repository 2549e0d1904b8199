/*
 * Purchase request that looks up one product by its Gamebase product id.
 */
package com.pridalio.android.gamebase.iap.request

internal class GetProductWithGamebaseProductIdRequest(gamebaseProductId: String) : PurchaseRequest("getProductWithGamebaseProductId") {
    val gamebaseProductId: String = gamebaseProductId

    init {
        // Runs after PurchaseRequest's init, so it follows any storeCode parameter.
        putParameter("gamebaseProductId", gamebaseProductId)
    }

    companion object {}
}
