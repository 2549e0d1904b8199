/*
 * Runs in-app purchase flows for the game: it owns the GamebaseToastPurchasable store object, asks
 * the Gamebase web socket for product lists and product details, and passes receipts and purchase
 * results on to registered IapCallback listeners. Public request methods launch named coroutines
 * on CoroutineLauncher's scope and hand the work to task objects or to queryNotConsumed. The
 * suspend helpers turn callback-style web socket and store calls into DataResult values through
 * suspendCoroutine. Store calls are switched to Dispatchers.Main. storeCode is shared mutable
 * state: it starts from the configuration, is replaced by system-info changes, and is read by the
 * request methods and by the broadcast handler.
 */
package com.pridalio.android.gamebase.toastiap

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.GamebaseWebSocketManager
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.MetaDataReader
import com.pridalio.android.gamebase.base.PurchaseInitException
import com.pridalio.android.gamebase.base.ValueObject
import com.pridalio.android.gamebase.base.util.CoroutineLauncher
import com.pridalio.android.gamebase.base.data.DataResult
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.websocket.WebSocket
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.purchase.GamebaseToastPurchasable
import com.pridalio.android.gamebase.base.purchase.PurchasableItem
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult
import com.pridalio.android.gamebase.base.purchase.PurchaseProvider
import com.pridalio.android.gamebase.callback.notifyDataCallback
import com.pridalio.android.gamebase.event.GamebaseEventHandlerManager
import com.pridalio.android.gamebase.event.data.GamebaseEventMessage
import com.pridalio.android.gamebase.iap.callback.IapCallback
import com.pridalio.android.gamebase.iap.callback.PurchaseResultCallback
import com.pridalio.android.gamebase.iap.callback.ReceiptCallback
import com.pridalio.android.gamebase.iap.request.GetGamebaseProductsRequest
import com.pridalio.android.gamebase.iap.request.GetProductWithGamebaseProductIdRequest
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoStoreCodeChangedResult
import com.pridalio.android.gamebase.internal.listeners.SystemInfoListener
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.reportInternal
import com.pridalio.android.gamebase.websocket.WebSocketResponse
import com.pridalio.android.gamebase.websocket.WebSocketResponseCallback
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * As a LaunchingInfoListener it registers the store's purchases-updated receiver, and as a
 * SystemInfoListener it follows store code changes.
 */
class GamebaseToastIap(activity: Activity, webSocket: GamebaseWebSocketManager?, gbIapConfiguration: GamebaseToastIapConfiguration) :
    LaunchingInfoListener(), SystemInfoListener {

    /**
     * May be null; the suspend product helpers then resume at once with a webSocketUnavailable
     * error instead of sending a request.
     */
    private val webSocket = webSocket
    val configuration = gbIapConfiguration
    /**
     * Read when each request starts, so a store code change from onSystemInfoChanged affects only
     * requests made after it.
     */
    var storeCode: String = gbIapConfiguration.storeCode

    //
    // 결과 리스너
    //
    private val listeners = CopyOnWriteArraySet<IapCallback>()

    //
    // 스토어 시작
    //
    var purchasable: GamebaseToastPurchasable? = null

    /**
     * Only ProductListResponseHandler reads this value, to decide whether the server's
     * invalidProducts are appended to the valid products.
     */
    enum class RequestItemType {
        ONLY_VALID, // 결제 가능으로 로컬로 필터링한다.
        ALL         // 모든 결과를 제공한다.
    }

    /**
     * If newToastPurchasable throws PurchaseInitException, purchasable stays null, and the
     * store-dependent methods later report purchasableUnavailable; any other exception leaves the
     * constructor.
     */
    init {
        Logger.d(TAG, "GamebaseToastIap.init($configuration)")

        try {
            purchasable = PurchaseProvider.newToastPurchasable()
            purchasable?.init(configuration)
        } catch (e: PurchaseInitException) {
            // Purchasable init failed.
        }
    }

    /**
     * Runs the same not-consumed query as requestItemListOfNotConsumed, so receipt listeners hear
     * about every unconsumed receipt first. The caller then gets a result whose success and fail
     * lists are both empty, or only the exception if the query failed.
     */
    fun requestRetryTransaction(
        activity: Activity,
        callback: GamebaseDataCallback<PurchasableRetryTransactionResult>
    ): Job {
        return with(CoroutineLauncher) {
            scope.launchNamed(TAG + ".requestRetryTransaction") {
                queryNotConsumed(activity, storeCode, purchasable, object : GamebaseDataCallback<List<PurchasableReceipt>> {
                    override fun onCallback(data: List<PurchasableReceipt>?, exception: GamebaseException?) {
                        // A failed login check or a store error lands in the else branch with data
                        // set to null.
                        if (Gamebase.isSuccess(exception)) {
                            callback.notifyDataCallback(PurchasableRetryTransactionResult().also {
                                it.successList = emptyList()
                                it.failList = emptyList()
                            }, null)
                        } else {
                            callback.notifyDataCallback(null, exception)
                        }
                    }
                })
            }
        }
    }

    // region Listener Handling. Subscription and Notification.

    /**
     * 리스너 항목 모두 제거
     */
    fun clearListeners() {
        // The backing set is a CopyOnWriteArraySet, so a notify loop that is already running keeps
        // iterating its own snapshot and is not disturbed by this call.
        listeners.clear()
    }

    /**
     * 리스너 항목 삭제
     * @param listener 제거할 receipt 결과 리스너
     */
    fun removeListener(listener: IapCallback) {
        // Removal matches by equals; removing a listener that was never added does nothing.
        listeners.remove(listener)
    }

    /**
     * 리스너 항목 추가
     * @param listener 추가할 리스너
     */
    fun addListener(listener: IapCallback) {
        // Adding the same listener a second time is ignored because the collection is a set, so
        // each listener is called at most once per notification.
        listeners.add(listener)
    }

    /**
     * Notifies receipt listeners only when gbException counts as success; on an error it returns
     * without notifying anyone.
     */
    fun notifyReceiptListeners(storeCode: String, receipt: PurchasableReceipt?, gbException: GamebaseException?) {
        if (!Gamebase.isSuccess(gbException)) {
            return
        }

        //리스너 종류 구분
        val receiptListeners = mutableListOf<ReceiptCallback>()

        // Listeners are first gathered into a separate list and called afterwards, so only
        // ReceiptCallback instances are picked out of the shared set.
        for (callback in listeners) {
            if (callback is ReceiptCallback) {
                receiptListeners.add(callback)
            }
        }

        for (callback in receiptListeners) {
            // A null receipt is skipped, so listeners never receive null.
            receipt?.let { callback.onReceiptResult(storeCode, it) }
        }
    }

    /**
     * Unlike notifyReceiptListeners, this passes failures on too: every PurchaseResultCallback
     * gets the exception together with whatever fields are known.
     */
    fun notifyPurchaseListeners(
        iapAppKey: String?,
        storeCode: String?,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        receipt: PurchasableReceipt?,
        gbException: GamebaseException?
    ) {
        val purchaseListeners = mutableListOf<PurchaseResultCallback>()

        for (listener in listeners) {
            if (listener is PurchaseResultCallback) {
                purchaseListeners.add(listener)
            }
        }

        for (listener in purchaseListeners) {
            listener.onPurchaseResult(iapAppKey, storeCode, itemSeq, gamebaseProductId, payload, receipt, gbException)
        }
    }

    /**
     * 아이템 복사
     */
    fun cloneItem(item: PurchasableItem): PurchasableItem {
        // Makes an independent copy by turning the item into its string form and parsing it back,
        // so it depends on toString producing input that from can read.
        return PurchasableItem.from(item.toString())
    }

    /**
     * 로그인 상태가 아니면 에러를 반환한다.
     */
    fun checkLogin(): GamebaseException? {
        // isLoggedIn treats a null or blank user id as logged out, so an empty id also yields the
        // error here.
        if (!isLoggedIn()) {
            Logger.w(TAG, "Not logged in.")
            // When logged in the method returns null, which callers check with Gamebase.isSuccess.
            return GamebaseError.newError("com.pridalio.android.gamebase.toastiap.GamebaseToastIap", 2)
        }
        return null
    }

    /**
     * 사용자 및 기기 정보를 JSON 으로 만든다.
     */
    fun createUserInfoJson(): JSONObject {
        // org.json's put drops the key when the value is null, so a missing user id or provider
        // leaves that key out rather than storing a null.
        val json = JSONObject()
        json.put("userId", Gamebase.getUserID())
        json.put("idPCode", Gamebase.getLastLoggedInProvider())
        json.put("appId", GamebaseSystemInfo.getInstance().appId)
        json.put("clientVersion", GamebaseSystemInfo.getInstance().appVersion)
        json.put("deviceModel", GamebaseSystemInfo.getInstance().deviceModel)
        json.put("osCode", GamebaseSystemInfo.getInstance().osCodeForGamebaseServer)
        json.put("usimCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfUSIM)
        json.put("deviceCountryCode", GamebaseSystemInfo.getInstance().countryCodeOfDevice)
        // userMetaData is added only when both analytics and its game user data are present.
        GamebaseCore.getInstance().analytics?.getGameUserData()?.let {
            json.put("userMetaData", it.toMap())
        }
        return json
    }

    /**
     * The coroutine is named from TAG and funcName, for example
     * "GamebaseToastIap.requestItemListPurchasable"; ItemListPurchasableTask does the work and
     * receives this instance, the callback and the item type.
     */
    private fun launchItemListRequest(
        activity: Activity, funcName: String, requestItemType: RequestItemType,
        callback: GamebaseDataCallback<List<PurchasableItem?>?>
    ): Job {
        return with(CoroutineLauncher) {
            scope.launchNamed(
                "$TAG.$funcName",
                block = { ItemListPurchasableTask(this@GamebaseToastIap, callback, requestItemType, activity).run() }
            )
        }
    }

    //    비동기 helper
    suspend fun queryNotConsumed(
        activity: Activity, storeCode: String,
        purchasable: GamebaseToastPurchasable?,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?
    ) {
        // Check login status
        checkLogin().also { gbException ->
            if (!Gamebase.isSuccess(gbException)) {
                // A login failure goes to the callback with null data, and the method returns
                // before any store call or thread switch.
                callback?.onCallback(null, gbException)
                return
            }
        }
        // The store query runs on the main thread; its results reach receipt listeners before they
        // reach the callback.
        withContext(Dispatchers.Main) { requestItemListOfNotConsumedInternal(purchasable, activity, storeCode, callback) }
    }

    // endregion

    /**
     * @param activity - Activity for Context and purchasing window.
     * @param itemSeq - item sequence
     * @param callback - [GamebaseDataCallback]\<[PurchasableReceipt]\> result callback
     */
    fun requestPurchase(
        activity: Activity,
        itemSeq: Long,
        callback: GamebaseDataCallback<PurchasableReceipt>
    ): Job {
        // The purchase itself is carried out by RequestPurchaseTask, which receives this instance,
        // the callback, the activity and itemSeq.
        return with(CoroutineLauncher) {
            scope.launchNamed(
                "$TAG.requestPurchase",
                block = { RequestPurchaseTask(this@GamebaseToastIap, callback, activity, itemSeq).run() }
            )
        }
    }

    /**
     * @param activity - Activity for Context and purchasing window.
     * @param gamebaseProductId - gamebase product id (string)
     * @param callback - [GamebaseDataCallback]\<[PurchasableReceipt]\> result callback
     */
    fun requestPurchaseByProductId(
        activity: Activity,
        gamebaseProductId: String,
        payload: String?,
        callback: GamebaseDataCallback<PurchasableReceipt>
    ): Job {
        return with(CoroutineLauncher) {
            // This coroutine carries the same name as the one in requestPurchase,
            // "GamebaseToastIap.requestPurchase".
            scope.launchNamed(
                "$TAG.requestPurchase",
                block = { RequestPurchaseByProductTask(this@GamebaseToastIap, callback, gamebaseProductId, activity, payload).run() }
            )
        }
    }

    /**
     * 발행하지 않은 구매 아이템 목록을 요청한다.
     * @param activity 작업을 수행할 Activity
     * @param callback 수행 결과를 전달받을 콜백
     *
     * @throws IllegalArgumentException activity가 null이거나,
     * 이미 종료된 상태인 경우 예외가 발생한다.
     */
    fun requestActivatedPurchases(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableReceipt?>?>?
    ) {
        // A finishing activity is rejected with IllegalArgumentException in the caller's thread,
        // before any coroutine starts.
        require(!(null == activity || activity.isFinishing)) { "Activity is null or already finished." }

        // Unlike the other request methods, this runs in a fresh Main scope rather than
        // CoroutineLauncher's scope and returns no Job, so the caller cannot cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            val loginError = checkLogin()
            if (!Gamebase.isSuccess(loginError)) {
                callback.notifyDataCallback(null, loginError)
                return@launch
            }
            withContext(Dispatchers.Main) {
                // Reads the field once into a local, so the null check and the call below use the
                // same instance.
                val purchasable = this@GamebaseToastIap.purchasable
                if (null != purchasable) {
                    purchasable.requestActivatedPurchases(
                        activity, storeCode
                    ) { receiptList: List<PurchasableReceipt?>?, error: GamebaseException? ->
                        if (null != receiptList) {
                            for (receipt in receiptList) {
                                // The store error is passed along, so notifyReceiptListeners stays
                                // silent for every receipt when the store reported a failure.
                                notifyReceiptListeners(storeCode, receipt, error)
                            }
                        }
                        // The callback gets the list as the store returned it, null entries
                        // included, after the listeners have been notified.
                        callback.notifyDataCallback(
                            receiptList, error
                        )
                    }
                } else {
                    // Reached when the store object could not be created at construction.
                    callback.notifyDataCallback(null, IapErrors.purchasableUnavailable())
                }
            }
        }
    }

    /**
     * Keeps the same order as requestActivatedPurchases: each receipt goes to the receipt
     * listeners first, then the whole list goes to the callback.
     */
    private suspend fun requestItemListOfNotConsumedInternal(
        purchasable: GamebaseToastPurchasable?,
        activity: Activity?,
        storeCode: String,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>?
    ) {
        withContext(Dispatchers.Main) {
            if (null != purchasable) {
                purchasable.requestConsumablePurchases(
                    activity, storeCode
                ) { consumePurchaseList: List<PurchasableReceipt>?, error: GamebaseException? ->
                    if (null != consumePurchaseList) {
                        for (receipt in consumePurchaseList) {
                            notifyReceiptListeners(
                                storeCode,
                                receipt,
                                error
                            )
                        }
                    }
                    // A null list together with an error reaches the callback unchanged.
                    callback?.onCallback(consumePurchaseList, error)
                }
            } else {
                callback?.onCallback(null, IapErrors.purchasableUnavailable())
            }
        }
    }

    /**
     * Passes each result to the wrapped callback unchanged.
     */
    private class DelegatingDataCallback<T>(private val callback: GamebaseDataCallback<List<PurchasableItem?>?>) :
        GamebaseDataCallback<List<PurchasableItem?>?> {
        override fun onCallback(purchasableItems: List<PurchasableItem?>?, e: GamebaseException?) {
            callback.onCallback(purchasableItems, e)
        }
    }

    /**
     * Passes each result to the wrapped callback unchanged.
     */
    private class DelegatingItemCallback<T>(private val callback: GamebaseDataCallback<List<PurchasableItem?>?>) :
        GamebaseDataCallback<List<PurchasableItem?>?> {
        override fun onCallback(purchasableItems: List<PurchasableItem?>?, e: GamebaseException?) {
            callback.onCallback(purchasableItems, e)
        }
    }

    //------------------------------------------------------
    // 아이템 리스트 조회
    //------------------------------------------------------
    /**
     * 결제 가능한 아이템 목록을 서버 API를 통해 받은 후, 스토어에서 상세 정보를 가져온다.
     *
     * @param activity - Activity
     * @param callback - 결과 콜백
     */
    fun requestItemListPurchasable(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableItem?>?>
    ): Job {
        // ONLY_VALID keeps only the server's products list, so products the server marks invalid
        // are left out.
        return launchItemListRequest(
            activity, "requestItemListPurchasable", RequestItemType.ONLY_VALID,
            DelegatingItemCallback<PurchasableItem>(callback)
        )
    }

    /**
     *    IAP 콘솔에 등록한 아이템 목록을 불러온다.
     *
     * @param callback - 결과 콜백
     */
    fun requestItemListAtIAPConsole(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableItem?>?>
    ): Job {
        // ALL returns the valid products followed by the invalid ones.
        return launchItemListRequest(
            activity, "requestItemListAtIAPConsole", RequestItemType.ALL,
            DelegatingDataCallback<PurchasableItem>(callback)
        )
    }

    /**
     * 미소비건 조회
     * @param callback 미소비건 조회 결과 콜백
     */
    fun requestItemListOfNotConsumed(
        activity: Activity,
        callback: GamebaseDataCallback<List<PurchasableReceipt>>
    ): Job {
        // Shares queryNotConsumed with requestRetryTransaction but hands the receipt list itself
        // to the caller.
        return with(CoroutineLauncher) {
            scope.launchNamed("$TAG.requestItemListOfNotConsumed") {
                queryNotConsumed(activity, storeCode, purchasable, object : GamebaseDataCallback<List<PurchasableReceipt>> {
                    override fun onCallback(data: List<PurchasableReceipt>?, exception: GamebaseException?) {
                        callback.notifyDataCallback(data, exception)
                    }
                })
            }
        }
    }

    // region Suspend Coroutines.

    //
    // 코루틴 suspend 경로
    //

    internal suspend fun suspendItemList(requestType: RequestItemType): DataResult<List<GamebaseProduct?>?> {
        // Suspends until ProductListResponseHandler resumes the continuation. suspendCoroutine
        // allows only one resume, and each path in the handler resumes exactly once.
        return suspendCoroutine { continuation ->
            val requestData = GetGamebaseProductsRequest()
            when (val webSocketManager = webSocket) {
                null -> {
                    // With no web socket manager there is nothing to wait for, so the continuation
                    // is resumed at once inside the suspend block.
                    continuation.resume(DataResult(null, IapErrors.webSocketUnavailable()))
                }

                else -> {
                    webSocketManager.request(
                        requestData,
                        ProductListResponseHandler(continuation, requestData, this, requestType)
                    )
                }
            }
        }
    }

    //
    // gamebaseProductId 로 스토어 아이템을 조회
    //
    internal suspend fun suspendProductDetail(gamebaseProductId: String): DataResult<GamebaseProduct?> {
        // Asks for one product by its Gamebase product id and suspends until
        // ProductResponseHandler resumes the continuation.
        return suspendCoroutine { continuation ->
            val requestData = GetProductWithGamebaseProductIdRequest(gamebaseProductId)
            when (val webSocketManager = webSocket) {
                null -> {
                    continuation.resume(DataResult(null, IapErrors.webSocketUnavailable()))
                }

                else -> {
                    webSocketManager.request(
                        requestData,
                        ProductResponseHandler(continuation, requestData, this, gamebaseProductId)
                    )
                }
            }
        }
    }

    //
    // ProductIds 로 아이템 정보를 조회
    //
    internal suspend fun suspendRequestProductDetails(
        activity: Activity, requestType: RequestItemType
    ): DataResult<List<PurchasableItem>> {
        // Uses the storeCode current at call time; IapRequestProductDetailsCallback resumes the
        // continuation when the store answers.
        return suspendCoroutine { continuation ->
            when (val store = purchasable) {
                null -> {
                    // When purchasable is null, the result is an error with no data rather than an
                    // empty list.
                    continuation.resume(DataResult(null, IapErrors.purchasableUnavailable()))
                }

                else -> {
                    store.requestProductDetails(
                        activity,
                        this@GamebaseToastIap.storeCode,
                        IapRequestProductDetailsCallback(continuation, this, activity, requestType)
                    )
                }
            }
        }
    }

    // endregion

    // Resumes the continuation with the single product found for a Gamebase product id.
    private class ProductResponseHandler(
        private val continuation: Continuation<DataResult<GamebaseProduct?>>,
        private val productRequest: GetProductWithGamebaseProductIdRequest,
        private val iap: GamebaseToastIap?,
        private val productId: String?
    ) : WebSocketResponseCallback {
        /**
         * Errors are sorted into three cases in turn: transport exception, missing response, then
         * an unsuccessful server result. Each one resumes with null data and its own error.
         */
        override fun onResponse(
            networkApi: WebSocket?,
            networkResult: WebSocketResponse?,
            exception: GamebaseException?
        ) {
            // Logs at verbose level with the requested id and the raw response.
            Logger.v(
                "GamebaseToastIap",
                "getProductWithGamebaseProductIdRequest($productId) : $networkResult"
            )

            if (!Gamebase.isSuccess(exception)) {
                // Resumes and returns, so the later branches never resume the same continuation a
                // second time.
                continuation.resumeWith(Result.success(DataResult<GamebaseProduct?>(null, exception)))
                return
            }

            if (networkResult == null) {
                continuation.resumeWith(
                    Result.success(
                        DataResult<GamebaseProduct?>(
                            null, IapErrors.emptyResponse()
                        )
                    )
                )
            } else if (!networkResult.isSuccess()) {
                // Builds the error from the server result, using the class name and the request
                // name as its origin.
                val error =
                    networkResult.toException(GamebaseToastIap::class.java.name, productRequest.requestName)
                continuation.resumeWith(Result.success(DataResult<GamebaseProduct?>(null, error)))
            } else {
                // If parsing fails, from returns null and the result carries a null product with
                // no error.
                val productResponse =
                    GamebaseProductResponse.from(networkResult.toString())
                // In this branch exception has already passed isSuccess, so it is passed on as the
                // result's error value.
                continuation.resumeWith(
                    Result.success(
                        DataResult<GamebaseProduct?>(
                            productResponse?.product, exception
                        )
                    )
                )
            }
        }
    }

    // Resumes the continuation with the product list of the requested item type.
    private class ProductListResponseHandler(
        private val continuation: Continuation<DataResult<List<GamebaseProduct?>?>>,
        private val productsRequest: GetGamebaseProductsRequest,
        private val iap: GamebaseToastIap?,
        private val type: RequestItemType
    ) : WebSocketResponseCallback {
        override fun onResponse(
            networkApi: WebSocket?,
            networkResult: WebSocketResponse?,
            exception: GamebaseException?
        ) {
            // Logs at verbose level with the requested type and the raw response.
            Logger.v(
                "GamebaseToastIap",
                "getGamebaseProducts($type) : $networkResult"
            )

            if (!Gamebase.isSuccess(exception)) {
                // Resumes and returns, so the continuation is resumed only once.
                continuation.resumeWith(Result.success(DataResult<List<GamebaseProduct?>?>(null, exception)))
                return
            }

            if (networkResult == null) {
                continuation.resumeWith(
                    Result.success(
                        DataResult<List<GamebaseProduct?>?>(
                            null, IapErrors.emptyResponse()
                        )
                    )
                )
            } else if (!networkResult.isSuccess()) {
                // Builds the error from the server result, using the class name and the request
                // name as its origin.
                val error =
                    networkResult.toException(GamebaseToastIap::class.java.name, productsRequest.requestName)
                continuation.resumeWith(Result.success(DataResult<List<GamebaseProduct?>?>(null, error)))
            } else {
                // A response that cannot be parsed becomes null here, and both branches below then
                // give an empty list.
                val productsResponse =
                    GamebaseProductListResponse.from(networkResult.toString())

                // Example: products [A, B] and invalidProducts [C] give [A, B] for ONLY_VALID and
                // [A, B, C] for ALL; a missing list counts as empty.
                val productList: List<GamebaseProduct?> = when (type) {
                    RequestItemType.ONLY_VALID ->
                        productsResponse?.products ?: emptyList<GamebaseProduct>()
                    RequestItemType.ALL -> {
                        val validProductList =
                            productsResponse?.products ?: emptyList<GamebaseProduct>()
                        val invalidProductList =
                            productsResponse?.invalidProducts ?: emptyList<GamebaseProduct>()
                        // Built as a new list, so the order is always valid products first, then
                        // invalid ones.
                        val totalProductList: MutableList<GamebaseProduct?> = ArrayList<GamebaseProduct?>()
                        totalProductList.addAll(validProductList)
                        totalProductList.addAll(invalidProductList)
                        totalProductList
                    }
                }
                continuation.resumeWith(Result.success(DataResult<List<GamebaseProduct?>?>(productList, exception)))
            }
        }
    }

    /**
     * The application the store's "purchases updated" receiver is registered with; each
     * application that initializes registers it once.
     */
    private var broadcastContext: Context? = null
    /**
     * Forwards to the companion's onReceivedBroadcast, which looks up the IAP instance through
     * GamebaseCore rather than using this one.
     */
    private val purchasesUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = onReceivedBroadcast(context, intent)
    }

    /**
     * Registers only when a cached activity exists and its application context differs from the
     * one remembered, so repeated launching updates from the same application add no duplicate
     * registration.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // The store's broadcast is implicit: from API 26 on, only a receiver registered at run time gets it.
        val context = GamebaseCore.getInstance().lastCachedActivity?.applicationContext
        if (context == null || context === broadcastContext) {
            return
        }
        // Remembered before registering, so a later update with the same context returns early
        // above.
        broadcastContext = context
        val filter = IntentFilter(PURCHASES_UPDATED_ACTION)
        // From API 33 a runtime receiver for broadcasts that are not from the system must declare
        // whether it is exported; RECEIVER_EXPORTED lets the store app's broadcast reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(purchasesUpdatedReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(purchasesUpdatedReceiver, filter)
        }
    }

    /**
     * Only store-code change results are used; any other system-info data is ignored.
     */
    override fun <T> onSystemInfoChanged(data: T) {
        if (data is GamebaseSystemInfoStoreCodeChangedResult) {
            // Replaces the shared store code that all later requests and the broadcast handler
            // read.
            storeCode = data.newStoreCode
        }
    }

    // region Data structure for Gamebase channel and local interface.

    //
    // data type for Gamebase channel
    //

    data class GamebaseProduct(
        val marketItemId: String?,
        val gamebaseProductId: String?,
        val gamebaseProductName: String?,
        val isActive: Boolean
    ) : ValueObject() {
        /**
         * The JSON form is what PurchasableItem-style round trips and the verbose logs rely on.
         */
        override fun toString(): String {
            return toJsonString()
        }
    }

    /**
     * Wraps the single product that the product-by-id response carries.
     */
    data class GamebaseProductResponse(
        val product: GamebaseProduct?
    ) : ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            /**
             * Create GamebaseProductResponse ValueObject from JSON string.
             *
             * @param jsonString JSON string for GamebaseProductResponse ValueObject.
             * @return GamebaseProductResponse ValueObject.
             */
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductResponse? {
                // Returns null for null input and for any parsing exception, so callers see a
                // missing product rather than an exception.
                if (jsonString != null) {
                    return try {
                        ValueObject.fromJson(jsonString, GamebaseProductResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                return null
            }
        }
    }

    /**
     * Holds the valid products and the invalid ones as separate lists, either of which may be
     * null.
     */
    data class GamebaseProductListResponse(
        val products: List<GamebaseProduct>?,
        val invalidProducts: List<GamebaseProduct>?
    ) : ValueObject() {
        override fun toString(): String {
            return toJsonString()
        }

        companion object {
            /**
             * Create GamebaseProductListResponse ValueObject from JSON string.
             *
             * @param jsonString JSON string for GamebaseProductListResponse ValueObject.
             * @return GamebaseProductListResponse ValueObject.
             */
            @JvmStatic
            fun from(jsonString: String?): GamebaseProductListResponse? {
                // Returns null for null input or any parsing failure; ProductListResponseHandler
                // then treats both lists as empty.
                if (jsonString != null) {
                    return try {
                        ValueObject.fromJson(jsonString, GamebaseProductListResponse::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
                return null
            }
        }
    }
    // endregion

    companion object {
        /**
         * Used as the log tag and as the prefix of every coroutine name launched here.
         */
        private const val TAG = "GamebaseToastIap"
        /**
         * The intent action that the purchases-updated receiver is registered for in
         * onLaunchingInfoUpdate.
         */
        private const val PURCHASES_UPDATED_ACTION = "com.android.vending.billing.PURCHASES_UPDATED"

        /**
         * 게임 로그인 상태 체크
         *
         * @return 로그인되어 있으면 `true`, 그렇지 않으면 `false`를 반환한다.
         */
        @JvmStatic
        private fun isLoggedIn(): Boolean {
            // Compares only the user id, so both a null and a blank id count as logged out.
            return !Gamebase.getUserID().isNullOrBlank()
        }

        /**
         * Broadcast 수신
         */
        fun onReceivedBroadcast(context: Context?, intent: Intent?) {
            // 로그아웃 상태
            if (!isLoggedIn()) {
                // While logged out, the update is only announced as a purchaseUpdated event with
                // empty data, and no store query is made.
                GamebaseEventHandlerManager.notifyAllHandlers(GamebaseEventMessage("purchaseUpdated", ""))
                return
            }

            // 로그인 상태
            if (intent != null && intent.hasExtra("INAPP_PURCHASE_DATA")) {
                // An intent that carries INAPP_PURCHASE_DATA ends handling here, before logging
                // and before any store query.
                return
            }

            Logger.d(TAG, "$TAG.onReceivedBroadcast() : $intent")

            // Uses the instance held by GamebaseCore; if there is none, or it has no store object,
            // the broadcast is dropped without any report.
            val gamebasePurchase = GamebaseCore.getInstance().toastIap
            if (gamebasePurchase != null) {
                val iapStore = gamebasePurchase.purchasable
                if (iapStore != null) {
                    // Each listed code is looked up in manifest metadata; mapNotNull drops codes
                    // with no entry, so the list may end up empty.
                    val publicStoreCodeList = listOf("GOOGLE_PLAY_STORE").mapNotNull {
                        MetaDataReader.getMetaData("com.pridalio.android.toastgb.iap.ToastGbStoreCode", it, true)
                    }

                    val storeCode = gamebasePurchase.storeCode
                    val activity = GamebaseCore.getInstance().lastCachedActivity
                    // PublicStore는 Activity.Context가 null 이어도 노출 가능
                    // PrivateStore는 Activity.Context가 없으면 에러가 나서, Null일 때는 불가능
                    if (!publicStoreCodeList.contains(storeCode) && activity == null) {
                        // Reports internally and stops, because a store not in the public list
                        // needs an activity to query purchases.
                        reportInternal("$TAG.onReceivedBroadcast", "'lastCachedActivity' is null in NonNull store(\'${gamebasePurchase.storeCode}\')", null)
                        return
                    }
                    // For a store in the public list, activity may be null here; results go to the
                    // shared OnReceivedBroadcastCallback instance, not to a caller.
                    iapStore.requestConsumablePurchases(activity, storeCode, OnReceivedBroadcastCallback.getInstance())
                }
            }
        }
    }
}
