package com.pridalio.android.gamebase.terms

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.GamebaseWebSocketManager
import com.pridalio.android.gamebase.GamebaseWebViewConfiguration
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.authtoken.observer.AuthTokenUpdateListener
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.util.CoroutineLauncher
import com.pridalio.android.gamebase.base.util.CoroutineLauncher.Companion.launchNamed
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.base.data.ResultPair
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.websocket.WebSocket
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent
import com.pridalio.android.gamebase.terms.listener.TermsListener
import com.pridalio.android.gamebase.terms.listener.TermsUpdateListener
import com.pridalio.android.gamebase.terms.request.QueryTermsRequest
import com.pridalio.android.gamebase.terms.request.UpdateTermsRequest
import com.pridalio.android.gamebase.websocket.WebSocketResponseCallback
import com.pridalio.android.gamebase.websocket.WebSocketResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Receives launching info and auth token updates; the constructor arguments seed the
 * pending-update state, and a non-null updateTermsPayload both queues that payload and marks it as
 * pending, so a later failed send is reported to listeners.
 */
class GamebaseTerms(
    private val mWebSocket : GamebaseWebSocketManager,
    termsSeq: Int? = null,
    termsVersion: String? = null,
    updateTermsPayload: String? = null
) : LaunchingInfoListener(), AuthTokenUpdateListener {
    private val termsUrl: AtomicReference<String?> = AtomicReference(null)
    /**
     * -1 means no sequence is pending; requestUpdateTerms resets it to -1 after a successful send
     * or after a dropped pending update.
     */
    private val mTermsSeq: AtomicReference<Int> = AtomicReference(-1)
    private val termsVersion: AtomicReference<String?> = AtomicReference(null)
    /**
     * JSON text of the last update; while it is non-null, onAuthTokenUpdate resends it for the
     * logged-in user.
     */
    private val updatePayload: AtomicReference<String?> = AtomicReference(null)
    /**
     * Copy-on-write lets notifyListeners iterate while other threads add or remove listeners;
     * adding the same listener twice keeps one entry.
     */
    private val listeners: CopyOnWriteArraySet<TermsListener> = CopyOnWriteArraySet()
    /**
     * Set only by the constructor, and cleared once that pending update fails and is dropped.
     */
    private val hasPendingUpdate: AtomicBoolean = AtomicBoolean(false)
    /**
     * Mirrors launching info; false makes showTermsView report success without opening anything,
     * and a successful server update also sets it to false.
     */
    private val showTermsFlag: AtomicBoolean = AtomicBoolean(false)
    /**
     * Public guard against a second terms web view; set just before the view opens and cleared by
     * the view's close callback.
     */
    val webViewShown: AtomicBoolean = AtomicBoolean(false)
    /**
     * Stays true from the start of updateTermsContents until its update callback runs.
     */
    private val updateInProgress: AtomicBoolean = AtomicBoolean(false)

    /**
     * Only non-null arguments override the defaults declared above.
     */
    init {
        if (null != termsSeq) this.mTermsSeq.set(termsSeq)
        if (null != termsVersion) this.termsVersion.set(termsVersion)
        if (null != updateTermsPayload) {
            updatePayload.set(updateTermsPayload)
            hasPendingUpdate.set(true)
        }
    }

    /**
     * Every launching info update overwrites both values, so the latest launching data wins over a
     * flag set locally by updateTerms.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        termsUrl.set(launchingInfo.getTermsUrl())
        showTermsFlag.set(launchingInfo.getShowTermsFlag())
    }

    fun addListener(listener: TermsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: TermsListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Checks run in this order: flag false gives success with an empty "{}" container, an empty
     * URL gives error 2001, and an open view gives error 6925; only then is the popup shown.
     */
    fun showTermsView(
        activity: Activity,
        callback: GamebaseDataCallback<GamebaseDataContainer?>?
    ) {
        Logger.d(TAG, "showTermsView")
        if (!showTermsFlag.get()) {
            Logger.d(TAG, "Close terms view. Already agreed.")
            val dataContainer = GamebaseDataContainer(JSONObject().toString())
            callback?.onCallback(dataContainer, null)
            return
        }
        val url = termsUrl.get()
        if (url.isNullOrEmpty()) {
            Logger.w(
                TAG,
                "Terms URL error : " +
                        "'showTermsFlag' is false or\n" +
                        "'launchingInfo' is null or\n" +
                        "the 'termsUrl' is not exist in 'launching.app.termsService'."
            )
            callback?.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                DOMAIN,
                2001,
                "'showTermsFlag' is false or\n" +
                        "'launchingInfo' is null or\n" +
                        "the 'termsUrl' is not exist in 'launching.app.termsService'."
            ))
            return
        }
        if (webViewShown.get()) {
            Logger.w(
                TAG,
                "Close terms view : " + "Gamebase Terms WebView is already shown. " +
                        "Try to make and show it again. " + "The multiple web views are not allowed."
            )
            callback?.onCallback(
                null,
                GamebaseError.newErrorWithAppendMessage(
                    DOMAIN,
                    6925,
                    "Gamebase Terms WebView is already shown. " +
                            "Try to make and show it again. " +
                            "The multiple web views are not allowed."
                )
            )
            return
        }

        // Set before showWebView so that a second call made while the view is opening hits the
        // 6925 branch.
        webViewShown.set(true)
        // Opens a 340 x 286 dp popup without a navigation bar; the close callback reports only
        // failures, since success is reported from the redirect handler, and always clears
        // webViewShown.
        Gamebase.WebView.showWebView(
            activity,
            termsUrl.get()!!,
            GamebaseWebViewConfiguration
                .newBuilder()
                .setStyle(1)
                .setPopupCalcRule(1)
                .setPopupWidthDp(340)
                .setPopupHeightDp(286)
                .setNavigationBarVisible(false)
                .build(),
            GamebaseCallback {
                if (!Gamebase.isSuccess(it)) {
                    callback?.onCallback(null, it)
                }
                webViewShown.set(false)
            },
            listOf("gamebase://")
        ) { data, e ->
            if (Gamebase.isSuccess(e) && !data.isNullOrEmpty() && data.startsWith("gamebase://termsclose")) {
                try {
                    val uri = URI(data)
                    val queryData = uri.query
                    // Splits the query into key/value pairs: "agreepush=true&termsseq=3" gives
                    // (agreepush, true) and (termsseq, 3). A parameter without "=" makes item[1]
                    // throw, and a URI with no query yields a null query string, which also
                    // throws; the catch below absorbs both.
                    val params = queryData
                        .split("&")
                        .map {
                            val item = it.split("=")
                            item[0] to item[1]
                        }
                    val agreePush =
                        params.firstOrNull { it.first == "agreepush" }?.second
                    val showTermsFlag =
                        params.firstOrNull { it.first == "showtermsflag" }?.second
                    // A missing termsseq becomes -1 and a missing termsversion an empty string; a
                    // non-numeric termsseq throws NumberFormatException and ends parsing.
                    val termsSeq = params.firstOrNull { it.first == "termsseq" }?.second?.toInt() ?: -1
                    val termsVersion = params.firstOrNull { it.first == "termsversion" }?.second ?: ""
                    val encodedQueryTerms = params.firstOrNull { it.first == "queryterms" }?.second
                    // A missing queryterms becomes "{}", so updateTerms receives an empty JSON
                    // object as its payload.
                    val queryTerms = encodedQueryTerms?.let { TermsUtils.decode(it) } ?: JSONObject().toString()
                    val queryTermsJson = JSONObject(queryTerms)
                    Logger.v(TAG, "agreePush : $agreePush")
                    Logger.v(TAG, "showTermsFlag : $showTermsFlag")
                    Logger.v(TAG, "termsSeq : $termsSeq")
                    Logger.v(TAG, "termsVersion : $termsVersion")
                    Logger.v(TAG, "queryTerms : $queryTerms")
                    Logger.v(TAG, "contents : $queryTermsJson")

                    // The callback acts only on success; on failure the view stays open and the
                    // caller's callback is not invoked from here.
                    updateTerms(
                        termsSeq,
                        termsVersion,
                        queryTermsJson,
                        GamebaseCallback {
                            if (Gamebase.isSuccess(it)) {
                                // Only the exact strings "true" and "false" change the flag; any
                                // other value, or none, leaves it as it was.
                                if (showTermsFlag == "true") {
                                    this.showTermsFlag.set(true)
                                } else if (showTermsFlag == "false") {
                                    this.showTermsFlag.set(false)
                                }
                                // With org.json, putting a null agreePush removes the key, so the
                                // container is "{}" when the redirect carried no agreepush.
                                val dataContainer = GamebaseDataContainer(
                                    JSONObject()
                                        .put("agreePush", agreePush)
                                        .toString()
                                )
                                Logger.v(TAG, "GamebaseDataContainer : $dataContainer")
                                callback?.onCallback(dataContainer, null)
                                Gamebase.WebView.closeWebView(activity)
                            }
                        })
                } catch (e: Exception) {
                    // A malformed close redirect is ignored.
                }
            }
        }
    }

    /**
     * Runs in a coroutine, so the callback fires off the caller's thread; the response text is
     * reparsed as JSON and its "terms" field is handed to GamebaseQueryTermsResult.from.
     */
    fun queryTerms(callback: GamebaseDataCallback<GamebaseQueryTermsResult?>?) {
        CoroutineLauncher.scope.launchNamed("suspendQueryTermsRequest()") {
            // The user ID may be null and is sent in the request as it is.
            val userId = Gamebase.getUserID()
            val (responseJson, gamebaseError) = suspendQueryTerms(mWebSocket, userId)
            if (!Gamebase.isSuccess(gamebaseError)) {
                callback?.onCallback(null, gamebaseError)
                return@launchNamed
            }
            val terms = responseJson.toString()
            Logger.v(TAG, "suspendQueryTermsRequest() response : $terms")
            val termsData = JSONObject(terms).getString("terms")
            Logger.v(TAG, "terms : $termsData")
            val result = GamebaseQueryTermsResult.from(termsData)
            callback?.onCallback(result, null)
        }
    }

    /**
     * Builds {"contents":[...]} from the list: two items (5, true) and (6, false) give
     * [{"termsContentSeq":5,"agreed":true},{"termsContentSeq":6,"agreed":false}], and an empty
     * list gives an empty array.
     */
    fun updateTermsContents(
        termsSeq: Int,
        termsVersion: String,
        contentList: List<GamebaseTermsContent>,
        callback: GamebaseCallback?
    ) {
        // Error 6924: one updateTermsContents call at a time. The check and set are one atomic
        // step, so of two threads only one passes.
        if (!updateInProgress.compareAndSet(false, true)) {
            callback?.onCallback(GamebaseError.newError(DOMAIN, 6924))
            return
        }
        val payload = JSONObject()
        val contentsJson = try {
            val array = JSONArray()
            contentList.forEach {
                val content = JSONObject().apply {
                    put("termsContentSeq", it.termsContentSeq)
                    put("agreed", it.agreed)
                }
                array.put(content)
            }
            array
        } catch (e: Exception) {
            JSONArray()
        }
        payload.put("contents", contentsJson)
        updateTerms(
            termsSeq,
            termsVersion,
            payload,
            GamebaseCallback {
                // Cleared before the caller is told, so the caller's callback can start another
                // update; with no user ID, updateTerms calls back at once, so the flag is cleared
                // immediately.
                updateInProgress.set(false)
                callback?.onCallback(it)
            })
    }

    /**
     * Stores sequence, version and payload in memory first so onAuthTokenUpdate can resend them
     * later; with no user ID it also persists them and reports success, otherwise it sends them
     * now.
     */
    fun updateTerms(
        termsSeq: Int,
        termsVersion: String,
        payload: JSONObject,
        callback: GamebaseCallback?
    ) {
        this.mTermsSeq.set(termsSeq)
        this.termsVersion.set(termsVersion)
        updatePayload.set(payload.toString())
        val userId = Gamebase.getUserID()
        if (userId.isNullOrEmpty()) {
            // Not logged in yet: keep the update so it can be sent after login.
            PreferencesUtil.putEncryptedInt(
                "terms_sequence",
                this.mTermsSeq.get()
            )
            PreferencesUtil.putEncryptedString(
                "terms_version",
                this.termsVersion.get()
            )
            PreferencesUtil.putEncryptedString(
                "terms_update_payload",
                updatePayload.get()
            )
            // A null error means success to the caller, even though nothing has reached the server
            // yet.
            callback?.onCallback(null)
        } else {
            requestUpdateTerms(
                mWebSocket,
                termsSeq,
                Gamebase.getUserID(),
                payload,
                GamebaseCallback {
                    // On success, the next showTermsView returns at once without a view; only the
                    // version is persisted here, because requestUpdateTerms removes the stored
                    // sequence and payload.
                    if (Gamebase.isSuccess(it)) {
                        showTermsFlag.set(false)
                        PreferencesUtil.putEncryptedString(
                            "terms_version",
                            this.termsVersion.get()
                        )
                    }
                    callback?.onCallback(it)
                }
            )
        }
    }

    /**
     * Suspends until QueryTermsCallback resumes the continuation with either the raw response text
     * or an error.
     */
    suspend fun suspendQueryTerms(
        webSocket: GamebaseWebSocketManager,
        userId :String?
    ): ResultPair<String?, GamebaseException?> {
        Logger.v(TAG, "suspendQueryTermsRequest()")
        val request = QueryTermsRequest(userId)
        return suspendCoroutine {
            continuation: Continuation<ResultPair<String?, GamebaseException?>> ->
            webSocket.request(
                request,
                QueryTermsCallback(continuation, request)
            )
        }
    }

    /**
     * Returns null on success, otherwise the error chosen by UpdateTermsCallback.
     */
    suspend fun suspendUpdateTerms(
        webSocket: GamebaseWebSocketManager,
        termsSeq: Int,
        userId :String,
        payload: JSONObject
    ): GamebaseException? {
        Logger.v(TAG, "suspendUpdateTermsRequest($userId, $payload)")
        val request = UpdateTermsRequest(termsSeq, userId, payload)
        return suspendCoroutine {
            continuation: Continuation<GamebaseException?> ->
            webSocket.request(
                request,
                UpdateTermsCallback(continuation, request)
            )
        }
    }

    /**
     * The caller is told before cleanup. Success clears the stored sequence and payload but keeps
     * the version. A failure with no pending flag clears nothing, so the payload is resent on the
     * next token update. A failure with the pending flag clears everything and notifies listeners.
     */
    fun requestUpdateTerms(
        webSocket: GamebaseWebSocketManager,
        termsSeq: Int,
        userId: String,
        payload: JSONObject,
        callback: GamebaseCallback? = null
    ) {
        CoroutineLauncher.scope.launchNamed("requestUpdateTerms()") {
            val e = suspendUpdateTerms(webSocket, termsSeq, userId, payload)
            callback?.onCallback(e)
            if (Gamebase.isSuccess(e)) {
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_update_payload")
                updatePayload.set(null)
                mTermsSeq.set(-1)
            } else if (hasPendingUpdate.get()) {
                // The stored update from a previous session failed: drop it and tell the listeners.
                PreferencesUtil.remove("terms_sequence")
                PreferencesUtil.remove("terms_version")
                PreferencesUtil.remove("terms_update_payload")
                updatePayload.set(null)
                mTermsSeq.set(-1)
                hasPendingUpdate.set(false)
                notifyListeners(termsSeq, payload, e!!)
            }
        }
    }

    /**
     * Each token update resends a pending payload, until a send succeeds or a restored update
     * fails: both clear it, so no later login sends it again.
     */
    override fun onAuthTokenUpdate(
        authToken: AuthToken,
        idPCode: String?,
        thirdIdPCode: String?
    ) {
        // Does nothing when no payload is held or the token has no user ID.
        val payload = updatePayload.get()
        val userId = authToken.userId
        if (payload == null || userId.isNullOrEmpty()) {
            return
        }
        // The payload is reparsed from its stored text and the sequence read when the coroutine
        // runs; no callback is passed, so only listeners can learn of a failure.
        CoroutineLauncher.scope.launchNamed("onAuthTokenUpdate()") {
            val jsonObject = JSONObject(payload)
            requestUpdateTerms(
                mWebSocket,
                mTermsSeq.get(),
                userId,
                jsonObject
            )
        }
    }

    /**
     * Only listeners that also implement TermsUpdateListener are told; a missing version is passed
     * as an empty string.
     */
    private fun notifyListeners(termsSeq: Int, payload: JSONObject, gbException: GamebaseException) {
        val termsVersion = termsVersion.get() ?: ""
        listeners
            .filterIsInstance<TermsUpdateListener>()
            .forEach { it.onTermsUpdate(termsSeq, termsVersion, payload, gbException) }
    }

    /**
     * Resumes with the transport error if there is one, TermsUtils.nullResponseError for a null
     * response, an exception built from the response and request name for a server failure, and
     * null on success.
     */
    private class UpdateTermsCallback(
        private val continuation: Continuation<GamebaseException?>,
        private val request: UpdateTermsRequest
    ) : WebSocketResponseCallback {
        override fun onResponse(webSocket: WebSocket, resp: WebSocketResponse?, gamebaseError: GamebaseException?) {
            Logger.v(TAG, "UpdateTermsRequest() response : $resp")
            if (!Gamebase.isSuccess(gamebaseError)) {
                continuation.resume(gamebaseError)
                return
            }
            if (resp == null) {
                continuation.resume(TermsUtils.nullResponseError)
                return
            }
            if (resp.isSuccess()) {
                continuation.resume(null)
            } else {
                continuation.resume(resp.toException(DOMAIN, request.getRequestName()))
            }
        }
    }

    /**
     * Uses the same error order as UpdateTermsCallback, but on success resumes with the whole
     * response text rather than an extracted field; error 6999 is reached only if converting the
     * response to text throws.
     */
    private class QueryTermsCallback(
        private val continuation: Continuation<ResultPair<String?, GamebaseException?>>,
        private val request: QueryTermsRequest
    ) : WebSocketResponseCallback {
        override fun onResponse(webSocket: WebSocket, resp: WebSocketResponse?, gamebaseError: GamebaseException?) {
            var termsData: String? = null
            Logger.v(TAG, "QueryTermsRequest() response : $resp")
            if (!Gamebase.isSuccess(gamebaseError)) {
                continuation.resume(ResultPair(termsData, gamebaseError))
                return
            }
            if (resp == null) {
                continuation.resume(ResultPair(termsData, TermsUtils.nullResponseError))
                return
            }
            if (!resp.isSuccess()) {
                continuation.resume(
                    ResultPair(
                        termsData,
                        resp.toException(
                            DOMAIN,
                            request.getRequestName()
                        )
                    )
                )
                return
            }
            try {
                termsData = resp.toString()
                continuation.resume(
                    ResultPair(
                        termsData,
                        null
                    )
                )
            } catch (e: Exception) {
                continuation.resume(
                    ResultPair(null, GamebaseError.newErrorWithAppendMessage(
                        DOMAIN,
                        6999,
                        "The 'terms' key is not exist in response."
                    ))
                )
            }
        }
    }

    companion object {
        private const val TAG: String = "GamebaseTerms"
        /**
         * Used as the domain of every error this class creates.
         */
        private const val DOMAIN: String = "com.pridalio.android.gamebase.terms.GamebaseTerms"
    }
}
