/*
 * Analytics listener told of a purchase completion, with taaUserLevel, paymentSeq and an
 * exception.
 */
package com.pridalio.android.gamebase.tracking.listener

import com.pridalio.android.gamebase.base.GamebaseException

interface PurchaseCompleteListener : AnalyticsListener {
    fun onPurchaseComplete(taaUserLevel: Int?, paymentSeq: String?, gbException: GamebaseException?)
}
