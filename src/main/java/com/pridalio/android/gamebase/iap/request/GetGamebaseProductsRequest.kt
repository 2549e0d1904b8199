/*
 * Purchase request for the getGamebaseProducts API, adding no parameters itself.
 */
package com.pridalio.android.gamebase.iap.request

internal class GetGamebaseProductsRequest : PurchaseRequest("getGamebaseProducts") {
    companion object {}
}
