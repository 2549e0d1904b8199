package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.logOut
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.event.GamebaseEventHandler
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.iap.callback.ReceiptCallback
import com.pridalio.android.gamebase.tracking.listener.PurchaseListener
import com.pridalio.android.toastgb.iap.ToastGbPurchasable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In-app purchase through the start: the store is the billing stand-in, the products the server stand-in's. */
@RunWith(RobolectricTestRunner::class)
class ToastIapTest {
    /** What analytics (the purchase listener the start joins) passes on: app key, store, itemSeq, product id, payload, receipt, error. */
    private inner class Heard : PurchaseListener {
        /**
         * One entry per onPurchase call, in call order.
         */
        val results = mutableListOf<List<Any?>>()
        override fun onPurchase(iapAppKey: String?, storeCode: String?, itemSeq: Long?, gamebaseProductId: String?, payload: String?,
                                purchasableReceipt: PurchasableReceipt?, taaUserLevel: Int?, gbException: GamebaseException?) {
            // The app key is compared rather than stored, the receipt reduced to its paymentSeq
            // and the error to its code; taaUserLevel is left out.
            results.add(listOf(iapAppKey == iap.configuration.appKey, storeCode, itemSeq, gamebaseProductId, payload, purchasableReceipt?.paymentSeq, gbException?.code))
        }
    }

    /** Starts, logs in, and puts each (seq, market id, active in store) in the store and, as g-<market id>, active on the server. */
    private fun shop(vararg items: Triple<Long, String, Boolean>): Activity {
        val (activity, _) = start()
        // The first item's market id names the user, so each test logs in as its own user.
        login("idp-iap-" + items.first().second)
        // Clears what earlier tests left in the store.
        ToastGbPurchasable.clear()
        for ((seq, market, active) in items) {
            ToastGbPurchasable.catalogue.add(PurchasableItem(seq, market, null, "store $market", ToastGbPurchasable.CONSUMABLE, active))
            // The server product is always active; the triple's flag only sets the store item.
            server.addProduct(product(market, true))
        }
        return activity
    }

    /**
     * The server's product id for a market id is g- followed by that market id.
     */
    private fun product(market: String, active: Boolean) = JSONObject().put("marketItemId", market)
        .put("gamebaseProductId", "g-$market").put("gamebaseProductName", "name $market").put("isActive", active)

    private val iap get() = GamebaseCore.getInstance().toastIap!!

    @Test
    fun aPurchaseIsUnpaidByDefault() {
        // No payNextPurchase here, so the store refuses payment.
        val activity = shop(Triple(11L, "m-unpaid", true))
        val heard = Heard().also { GamebaseCore.getInstance().analytics!!.addListener(it) }

        val (bySeq, bySeqError) = await<PurchasableReceipt> { iap.requestPurchase(activity, 11L, it) }
        val (byId, byIdError) = await<PurchasableReceipt> { iap.requestPurchaseByProductId(activity, "g-m-unpaid", "p", it) }

        GamebaseCore.getInstance().analytics!!.removeListener(heard)
        assertNull(bySeq)
        assertNull(byId)
        assertEquals(ToastGbPurchasable.NOT_PAID, bySeqError!!.code)
        assertEquals(ToastGbPurchasable.NOT_PAID, byIdError!!.code)
        // Store code GG in both reports; a purchase by seq reports itemSeq with no product id or
        // payload, a purchase by product id the reverse.
        assertEquals(listOf(listOf(true, "GG", 11L, null, null, null, ToastGbPurchasable.NOT_PAID),
            listOf(true, "GG", null, "g-m-unpaid", "p", null, ToastGbPurchasable.NOT_PAID)), heard.results)
    }

    @Test
    fun aPaidPurchaseByProductIdGivesTheReceiptAndAnalyticsCompletesIt() {
        val activity = shop(Triple(21L, "m-paid", true))
        val heard = Heard().also { GamebaseCore.getInstance().analytics!!.addListener(it) }
        // Only the next purchase is paid.
        ToastGbPurchasable.payNextPurchase()

        val (receipt, error) = await<PurchasableReceipt> { iap.requestPurchaseByProductId(activity, "g-m-paid", "payload-1", it) }

        GamebaseCore.getInstance().analytics!!.removeListener(heard)
        assertNull(error)
        assertEquals(listOf(21L, "m-paid", "g-m-paid", "payload-1"), listOf(receipt!!.itemSeq, receipt.marketItemId, receipt.gamebaseProductId, receipt.payload))
        assertEquals(listOf(listOf(true, "GG", null, "g-m-paid", "payload-1", receipt.paymentSeq, null)), heard.results)
        val user = server.getUser(GamebaseCore.getInstance().userId)
        // The completion reaches the server after the callback, so the test waits for it.
        idleUntil { user.optJSONArray("completePurchase") != null }
        assertEquals(receipt.paymentSeq, user.getJSONArray("completePurchase").getJSONObject(0).getString("paymentSeq"))
        val (notConsumed, _) = await<List<PurchasableReceipt>> { iap.requestItemListOfNotConsumed(activity, it) }
        // The paid consumable still counts as not consumed.
        assertEquals(listOf(receipt.paymentSeq), notConsumed!!.map { it.paymentSeq })
    }

    @Test
    fun theListsJoinServerProductsWithStoreItems() {
        // a: sold by both; b: off sale in the store; c: off sale on the server; d: store only; e: server only
        val activity = shop(Triple(31L, "m-a", true), Triple(32L, "m-b", false))
        // c is on sale in the store, but on the server it is added below as inactive.
        ToastGbPurchasable.catalogue.add(PurchasableItem(33L, "m-c", null, "store m-c", ToastGbPurchasable.CONSUMABLE, true))
        ToastGbPurchasable.catalogue.add(PurchasableItem(34L, "m-d", null, "store m-d", ToastGbPurchasable.CONSUMABLE, true))
        server.addProduct(product("m-c", false))
        // e exists only on the server.
        server.addProduct(product("m-e", true))

        val (purchasable, error) = await<List<PurchasableItem?>?> { iap.requestItemListPurchasable(activity, it) }
        val (console, _) = await<List<PurchasableItem?>?> { iap.requestItemListAtIAPConsole(activity, it) }

        assertNull(error)
        // Only a is purchasable, with the server's product id and name.
        assertEquals(listOf(listOf(31L, "g-m-a", "name m-a", true)), purchasable!!.map { listOf(it!!.itemSeq, it.gamebaseProductId, it.itemName, it.isActive) })
        // The console list has the items both sides know, active only when both are: b is off in
        // the store, c off on the server, and d and e are missing.
        assertEquals(listOf("g-m-a" to true, "g-m-b" to false, "g-m-c" to false), console!!.map { it!!.gamebaseProductId to it.isActive })
    }

    @Test
    fun loggedOutCallsGiveError2() {
        val activity = shop(Triple(41L, "m-out", true))
        // The purchase calls below run with no user logged in.
        logOut()

        val errors = listOf(
            await<List<PurchasableItem?>?> { iap.requestItemListPurchasable(activity, it) }.second,
            await<PurchasableReceipt> { iap.requestPurchase(activity, 41L, it) }.second,
            await<PurchasableReceipt> { iap.requestPurchaseByProductId(activity, "g-m-out", null, it) }.second,
            await<List<PurchasableReceipt>> { iap.requestItemListOfNotConsumed(activity, it) }.second,
            await<List<PurchasableReceipt?>?> { iap.requestActivatedPurchases(activity, it) }.second
        )

        // All five calls fail with code 2.
        assertEquals(listOf(2, 2, 2, 2, 2), errors.map { it?.code })
    }

    @Test
    fun aPurchaseCompletedOutsideTheGameReachesReceiptListenersAndEventHandlers() {
        val activity = shop(Triple(51L, "m-outside", true))
        val receipts = mutableListOf<String?>()
        val receiptListener = object : ReceiptCallback {
            override fun onReceiptResult(storeCode: String, purchasableReceipt: PurchasableReceipt?) { receipts += purchasableReceipt?.paymentSeq }
        }
        val events = mutableListOf<GamebaseEventMessage>()
        val handler = GamebaseEventHandler { events += it }
        iap.addListener(receiptListener)
        GamebaseEventHandlerManager.addHandler(handler)

        // A purchase made outside the game while the user is logged in.
        val receipt = ToastGbPurchasable.purchaseOutsideGame(activity, "m-outside")
        idleUntil { events.isNotEmpty() }
        logOut()
        // A second outside purchase after logout.
        ToastGbPurchasable.purchaseOutsideGame(activity, "m-outside")
        idleUntil { events.size == 2 }

        iap.removeListener(receiptListener)
        GamebaseEventHandlerManager.removeHandler(handler)
        // Only the logged-in purchase reached the receipt listener.
        assertEquals(listOf<String?>(receipt.paymentSeq), receipts)
        assertEquals("purchaseUpdated", events[0].category)
        assertEquals(receipt.paymentSeq, JSONObject(events[0].data).getString("paymentSeq"))
        // The purchase after logout still raises purchaseUpdated, but with empty data.
        assertEquals(GamebaseEventMessage("purchaseUpdated", ""), events[1])
    }
}
