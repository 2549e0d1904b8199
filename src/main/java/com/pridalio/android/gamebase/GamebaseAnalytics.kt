/*
 * Collects game-user data, level-up data and purchase completions, and sends each one as a request
 * through the socket manager, tagged with the app info and the logged-in user's identity.
 * initialize must run first to build baseInfo, and onAuthTokenUpdate must then supply a user id;
 * until both happen, each send fails at once through its public callback. Sent user and level data
 * build up in one stored GameUserData, which a login by a different user clears. Each reply goes
 * first to the matching public callback, which only logs failures, and then to every registered
 * listener of the matching type. IAP purchase and receipt results are passed to listeners and,
 * when successful, become purchase-complete requests.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.websocket.WebSocket
import com.pridalio.android.gamebase.iap.callback.PurchaseResultCallback
import com.pridalio.android.gamebase.iap.callback.ReceiptCallback
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.authtoken.observer.AuthTokenUpdateListener
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.websocket.WebSocketRequest
import com.pridalio.android.gamebase.websocket.WebSocketResponse
import com.pridalio.android.gamebase.websocket.WebSocketResponseCallback
import com.pridalio.android.gamebase.tracking.listener.AnalyticsErrorListener
import com.pridalio.android.gamebase.tracking.listener.AnalyticsListener
import com.pridalio.android.gamebase.tracking.listener.GameUserDataListener
import com.pridalio.android.gamebase.tracking.listener.LevelUpDataListener
import com.pridalio.android.gamebase.tracking.listener.PurchaseCompleteListener
import com.pridalio.android.gamebase.tracking.listener.PurchaseListener
import com.pridalio.android.gamebase.tracking.request.AnalyticsBaseInfo
import com.pridalio.android.gamebase.tracking.request.PurchaseCompleteRequest
import com.pridalio.android.gamebase.tracking.request.SetGameUserDataRequest
import com.pridalio.android.gamebase.tracking.request.SetLevelUpDataRequest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the launching, token and purchase interfaces so it can be registered with those
 * sources; onLaunchingInfoUpdate does nothing, while token updates and purchase or receipt results
 * drive the behaviour described above.
 */
class GamebaseAnalytics internal constructor(
    private val gamebaseWebSocket: GamebaseWebSocketManager
) : LaunchingInfoListener(), AuthTokenUpdateListener, PurchaseResultCallback, ReceiptCallback {

    // region Variables
    private val initialized = AtomicBoolean(false)

    /**
     * Holds app id, app version and server API version from initialize, plus the user id, access
     * token and IdP codes from the latest token update; all three request types are built from it.
     */
    private lateinit var baseInfo: AnalyticsBaseInfo
    /**
     * Written only inside the synchronized store methods and the user-change branch of
     * onAuthTokenUpdate; null before the first store and after a user change.
     */
    private var gameUserData: GameUserData? = null

    /**
     * Tells the store methods whether gameUserData already holds a value to update; it is reset
     * together with gameUserData, under the same lock, when another user logs in.
     */
    private val userDataSet = AtomicBoolean(false)

    /**
     * The copy-on-write set lets listeners be added or removed while a notify loop runs, since
     * each loop walks a snapshot; adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<AnalyticsListener>()

    /**
     * Public and fixed, so Java callers can reach it; it receives the early not-initialized and
     * no-user failures as well as each server reply, always before listeners are notified.
     */
    @JvmField
    val setGameUserDataCallback: ResponseCallback = SetGameUserDataCallback()

    @JvmField
    val setLevelUpDataCallback: ResponseCallback = SetLevelUpDataCallback()

    @JvmField
    val purchaseCompleteCallback: ResponseCallback = PurchaseCompleteCallback()

    // endregion

    // region Implementation
    fun initialize(configuration: GamebaseConfiguration) {
        val newAppId = configuration.appId
        val newAppVersion = configuration.appVersion
        val newApiVersion = configuration.getServerApiVersion()
        // baseInfo is lateinit; the other methods read it only after checking initialized, which
        // is set after this assignment.
        baseInfo = AnalyticsBaseInfo(newAppId, newAppVersion, newApiVersion)
        // A second call is allowed; it only logs, baseInfo being rebuilt from the new
        // configuration above.
        if (!initialized.compareAndSet(false, true)) {
            Logger.d(TAG, "GamebaseAnalytics was already initialized. Initialize again.")
        }
    }

    /**
     * Fails with code 1 before initialize and code 2 while no user id is known; in both cases
     * nothing is stored and no listener is told.
     */
    fun setGameUserData(userData: GameUserData) {
        Logger.d(TAG, "setGameUserData called.")
        if (!initialized.get()) {
            setGameUserDataCallback.onComplete(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1))
            return
        }
        // The user id is set only by onAuthTokenUpdate, so a token update must come before any
        // send.
        if (baseInfo.getUserId() == null) {
            setGameUserDataCallback.onComplete(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2))
            return
        }

        // Store user data
        storeGameUserData(userData)

        // SetGameUserData request
        val request = SetGameUserDataRequest(this.gameUserData!!, baseInfo)
        // The request carries the stored, merged data rather than only the argument. Listeners get
        // the stored object as it stands when the reply arrives, with its userLevel passed as
        // taaUserLevel.
        sendRequest(request, object : ResponseCallback() {
            override fun onComplete(response: WebSocketResponse?, exception: GamebaseException?) {
                setGameUserDataCallback.onComplete(response, exception)

                // Notify listeners
                val taaUserLevel = this@GamebaseAnalytics.gameUserData?.userLevel
                notifyGameUserDataSet(taaUserLevel, this@GamebaseAnalytics.gameUserData, exception)
            }
        })
    }

    /**
     * Returns the stored object itself, not a copy, so callers see later merges and level changes.
     */
    fun getGameUserData(): GameUserData? {
        return gameUserData
    }

    /**
     * Same early failures as setGameUserData. Only the level is kept: the first store creates a
     * GameUserData from it, and later stores overwrite userLevel.
     */
    fun setLevelUpData(levelUpData: LevelUpData) {
        Logger.d(TAG, "setLevelUpData called.")
        if (!initialized.get()) {
            setLevelUpDataCallback.onComplete(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1))
            return
        }
        if (baseInfo.getUserId() == null) {
            setLevelUpDataCallback.onComplete(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2))
            return
        }

        // Store leveup data
        storeLevelUpData(levelUpData)

        // SetLevelUpData request
        val request = SetLevelUpDataRequest(levelUpData, gameUserData!!, baseInfo)
        // Listeners receive the levelUpData argument as passed, while taaUserLevel is read from
        // the stored data when the reply arrives.
        sendRequest(request, object : ResponseCallback() {
            override fun onComplete(response: WebSocketResponse?, exception: GamebaseException?) {
                setLevelUpDataCallback.onComplete(response, exception)

                // Notify listeners
                val taaUserLevel = this@GamebaseAnalytics.gameUserData?.userLevel
                notifyLevelUpDataSet(taaUserLevel, levelUpData, exception)
            }
        })
    }

    /**
     * Unlike the other sends, this stores nothing and passes gameUserData even when it is null;
     * storeCode appears only in the log line.
     */
    fun completePurchase(storeCode: String, paymentSeq: String) {
        Logger.d(TAG, "completePurchase called.($storeCode)")
        if (!initialized.get()) {
            purchaseCompleteCallback.onComplete(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 1))
            return
        }
        if (baseInfo.getUserId() == null) {
            purchaseCompleteCallback.onComplete(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", 2))
            return
        }

        // PurchaseComplete request
        val request = PurchaseCompleteRequest(paymentSeq, gameUserData, baseInfo)
        sendRequest(request, object : ResponseCallback() {
            override fun onComplete(response: WebSocketResponse?, exception: GamebaseException?) {
                purchaseCompleteCallback.onComplete(response, exception)

                // Notify listeners
                val taaUserLevel = this@GamebaseAnalytics.gameUserData?.userLevel
                notifyPurchaseComplete(taaUserLevel, paymentSeq, exception)
            }
        })
    }

    /**
     * Every purchase result reaches PurchaseListeners, failed or not, with the current level. A
     * purchase-complete request follows only with a store code, a receipt and no exception; for
     * example, a result with a receipt but a non-null exception is reported but never completed.
     */
    override fun onPurchaseResult(iapAppKey: String?, storeCode: String?, itemSeq: Long?, gamebaseProductId: String?, payload: String?, purchasableReceipt: PurchasableReceipt?, gbException: GamebaseException?) {
        // Notify purchase
        val taaUserLevel = gameUserData?.userLevel
        notifyPurchase(iapAppKey, storeCode, itemSeq, gamebaseProductId, payload, purchasableReceipt, taaUserLevel, gbException)

        if (storeCode != null && purchasableReceipt != null && gbException == null) {
            val paymentSeq = purchasableReceipt.paymentSeq
            completePurchase(storeCode, paymentSeq)
        }
    }

    /**
     * Expects a receipt; the !! throws when purchasableReceipt is null. The result then goes
     * through the same guarded completePurchase path.
     */
    override fun onReceiptResult(storeCode: String, purchasableReceipt: PurchasableReceipt?) {
        val paymentSeq = purchasableReceipt!!.paymentSeq
        completePurchase(storeCode, paymentSeq)
    }
    // endregion

    fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    // Send request
    private fun sendRequest(request: WebSocketRequest, callback: WebSocketResponseCallback) {
        // The wrapper hands the socket manager a separate callback object that forwards the
        // socket's reply unchanged.
        gamebaseWebSocket.request(request, CallbackWrapper(callback))
    }

    @Synchronized
    private fun storeGameUserData(newGameUserData: GameUserData) {
        // getAndSet makes the first store replace the value and every later store merge into it,
        // so only one caller ever sees false until a user change resets the flag; the stores and
        // that reset hold the same lock, so no store sees the flag set while the data is null.
        val prevInitialized = userDataSet.getAndSet(true)
        if (!prevInitialized) {
            gameUserData = newGameUserData
            return
        }

        // Merge provided data into the stored one.
        gameUserData!!.mergeWith(newGameUserData)
    }

    /**
     * Shares the flag protocol and the lock with storeGameUserData. For example, level 5 first
     * creates GameUserData(5); a later level 7 sets userLevel to 7 and keeps any merged user
     * fields.
     */
    @Synchronized
    private fun storeLevelUpData(newLevelUpData: LevelUpData) {
        val prevInitialized = userDataSet.getAndSet(true)
        if (!prevInitialized) {
            gameUserData = GameUserData(newLevelUpData.userLevel)
            return
        }
        gameUserData!!.userLevel = newLevelUpData.userLevel
    }

    /**
     * Listeners that do not implement this event's interface are skipped, so a listener
     * implementing several interfaces gets each event that matches.
     */
    private fun notifyGameUserDataSet(taaUserLevel: Int?, gameUserData: GameUserData?, exception: GamebaseException?) {
        for (listener in listeners) {
            if (listener !is GameUserDataListener) {
                continue
            }
            listener.onGameUserDataSet(taaUserLevel, gameUserData, exception)
        }
    }

    private fun notifyLevelUpDataSet(taaUserLevel: Int?, levelUpData: LevelUpData?, exception: GamebaseException?) {
        for (listener in listeners) {
            if (listener !is LevelUpDataListener) {
                continue
            }
            listener.onLevelUpDataSet(taaUserLevel, levelUpData, exception)
        }
    }

    private fun notifyPurchase(iapAppKey: String?, storeCode: String?, itemSeq: Long?, gamebaseProductId: String?, payload: String?, purchasableReceipt: PurchasableReceipt?, taaUserLevel: Int?, gbException: GamebaseException?) {
        for (listener in listeners) {
            if (listener !is PurchaseListener) {
                continue
            }
            listener.onPurchase(iapAppKey, storeCode, itemSeq, gamebaseProductId, payload, purchasableReceipt, taaUserLevel, gbException)
        }
    }

    private fun notifyPurchaseComplete(taaUserLevel: Int?, paymentSeq: String?, gbException: GamebaseException?) {
        for (listener in listeners) {
            if (listener !is PurchaseCompleteListener) {
                continue
            }
            listener.onPurchaseComplete(taaUserLevel, paymentSeq, gbException)
        }
    }

    /**
     * Called only when a token arrives for a different user; the message puts the new id before
     * the old one.
     */
    private fun notifyError(errorMessage: String) {
        for (listener in listeners) {
            if (listener !is AnalyticsErrorListener) {
                continue
            }
            listener.onError(errorMessage)
        }
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {}

    /**
     * Ignored before initialize, so an earlier token does not set the user id; it stays unset
     * until the next update.
     */
    override fun onAuthTokenUpdate(authToken: AuthToken, idPCode: String?, thirdIdPCode: String?) {
        if (!initialized.get()) {
            return
        }
        // On the first update the stored id is null or empty, so no user change can be detected.
        if (!baseInfo.getUserId().isNullOrEmpty()) {

            // Another user login
            if (authToken.userId != baseInfo.getUserId()) {
                // Locks this instance, the same monitor the @Synchronized store methods use, so a
                // store cannot run halfway through the reset.
                synchronized(this) {
                    gameUserData = null
                    userDataSet.set(false)
                }
                notifyError("${authToken.getUserId()} != ${baseInfo.getUserId()}")
            }
        }

        // Set user id, access token and IdP codes.
        baseInfo.setUserId(authToken.userId)
        // The new identity is written even after a mismatch, so later requests go out under the
        // new user with fresh user data.
        baseInfo.setAccessToken(authToken.accessToken)
        baseInfo.setIdPCode(idPCode)
        baseInfo.setThirdIdPCode(thirdIdPCode)
    }

    // region Inner classes
    /**
     * A [WebSocketResponseCallback] that passes responses from [GamebaseWebSocketManager] on to the given callback.
     */
    private class CallbackWrapper internal constructor(
            private val callback: WebSocketResponseCallback) : WebSocketResponseCallback {
        // region Implementation
        override fun onResponse(webSocket: WebSocket, response: WebSocketResponse?, exception: GamebaseException?) {
            callback.onResponse(webSocket, response, exception)
        }
        // endregion
    }

    /**
     * Turns the socket's three-argument reply into onComplete, dropping the socket; the three
     * public callbacks and the per-request callbacks all extend it.
     */
    abstract class ResponseCallback : WebSocketResponseCallback {
        override fun onResponse(webSocket: WebSocket, response: WebSocketResponse?, exception: GamebaseException?) {
            onComplete(response, exception)
        }

        abstract fun onComplete(response: WebSocketResponse?, exception: GamebaseException?)
    }

    /**
     * The three logging callbacks differ only in their message text.
     */
    private class SetGameUserDataCallback : ResponseCallback() {
        override fun onComplete(response: WebSocketResponse?, exception: GamebaseException?) {
            logFailure(response, exception)
        }

        private fun logFailure(response: WebSocketResponse?, exception: GamebaseException?) {
            // The two checks are independent, so a reply that has both an exception and a failed
            // response logs the failure twice.
            if (exception != null) {
                Logger.w(TAG, "RequestCompleteSetGameUserData is failed.")
                Logger.w(TAG, exception.toString())
            }
            // A successful response logs nothing, and a null response with no exception is silent
            // as well.
            if (response != null && !response.isSuccess()) {
                Logger.w(TAG, "RequestCompleteSetGameUserData is failed.")
                Logger.w(TAG, response.getResultMessage())
            }
        }
    }

    private class SetLevelUpDataCallback : ResponseCallback() {
        override fun onComplete(response: WebSocketResponse?, exception: GamebaseException?) {
            logFailure(response, exception)
        }

        private fun logFailure(response: WebSocketResponse?, exception: GamebaseException?) {
            if (exception != null) {
                Logger.w(TAG, "RequestCompleteSetLevelUpData is failed.")
                Logger.w(TAG, exception.toString())
            }
            if (response != null && !response.isSuccess()) {
                Logger.w(TAG, "RequestCompleteSetLevelUpData is failed.")
                Logger.w(TAG, response.getResultMessage())
            }
        }
    }

    /**
     * Receives both early failures and replies for completePurchase calls, including those
     * triggered by purchase and receipt results.
     */
    private class PurchaseCompleteCallback : ResponseCallback() {
        override fun onComplete(response: WebSocketResponse?, exception: GamebaseException?) {
            logFailure(response, exception)
        }

        private fun logFailure(response: WebSocketResponse?, exception: GamebaseException?) {
            if (exception != null) {
                Logger.w(TAG, "RequestCompleteSendPurchaseComplete is failed.")
                Logger.w(TAG, exception.toString())
            }
            if (response != null && !response.isSuccess()) {
                Logger.w(TAG, "RequestCompleteSendPurchaseComplete is failed.")
                Logger.w(TAG, response.getResultMessage())
            }
        }
    }

    // endregion

    companion object {
        // region Constants
        private const val TAG = "GamebaseAnalytics"
        // endregion
    }
}
