package com.pridalio.android.gamebase.base.purchase

/**
 * What the store adapter is set up with: the IAP app key and the store to buy through.
 */
data class GamebaseToastIapConfiguration(val appKey: String, val storeCode: String)
