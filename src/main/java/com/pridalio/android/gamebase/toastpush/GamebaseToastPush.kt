/*
 * Holds an optional push adapter created when the object is built: the configured push type is
 * used if its plugin class is present, otherwise the first available type. Each public query or
 * registration first runs checkPushState and, on failure, hands that error straight to the caller
 * without touching the adapter; otherwise it forwards the call and passes the adapter's result
 * back unchanged. registerPush2 also reports every outcome, success or failure, to the listeners
 * that implement PushInitResultCallback, together with the settings given at construction.
 */
package com.pridalio.android.gamebase.toastpush

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.ProviderCreateException
import com.pridalio.android.gamebase.base.Utility
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.PushProvider
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.base.util.StringUtil
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.push.callback.PushCallback
import com.pridalio.android.gamebase.push.callback.PushInitResultCallback
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 *
 * Gamebase TOAST Push support class.
 *
 * [GamebaseToastPush] 는 가입자에게 토큰을 발급하고 Push 등록과 관련된 서비스를 제공한다.
 */
class GamebaseToastPush(
    activity: Activity,
    pushTypeByConfiguration: String,
    private val initSettings: GamebaseToastPushInitSettings
) : LaunchingInfoListener() {
    /**
     * Assigned only in init; if creation or initialization fails it stays null for the object's
     * whole life, and every public call then reports error 10.
     */
    private var pushable: GamebaseToastPushable? = null
    /**
     * A set, so adding the same listener twice keeps one entry; copy-on-write lets listeners be
     * added or removed while a notification loop runs.
     */
    private val listeners: CopyOnWriteArraySet<PushCallback> = CopyOnWriteArraySet()

    init {
        Logger.d(TAG, "GamebaseToastPush.init($initSettings)")
        var initPushType: String? = pushTypeByConfiguration
        // findAvailablePushTypes reflects over classes on each call, so this fallback path runs it
        // up to three times; the first type found in constant order wins.
        if (!isPushTypeAvailable(pushTypeByConfiguration)) {
            initPushType = if (findAvailablePushTypes().isNotEmpty()) findAvailablePushTypes()[0] else null
        }

        try {
            // With no available type, initPushType is null and the !! throws; the catch leaves
            // pushable null, as does a failed initialize, and checkPushState later reports error 10.
            val created = PushProvider.newToastPushable(initPushType!!)
            // Assigning only after initialize returns means an initialize that throws leaves
            // pushable null instead of half set up.
            created.initialize(activity, initSettings)
            pushable = created
        } catch (e: RuntimeException) {
            Logger.v(TAG, "This is not error : " + e.message)
        } catch (e: ProviderCreateException) {
            Logger.v(TAG, "This is not error : " + e.message)
        } catch (e: Exception) {
            Logger.v(TAG, "This is not error : " + e.message)
        }
    }

    private fun isPushTypeAvailable(name: String): Boolean {
        return findAvailablePushTypes().contains(name)
    }

    /**
     * The order decides which code is reported: 1 when Gamebase is not initialized, then 10 when
     * no adapter exists, then 2 when there is no user ID; null means every check passed.
     */
    private fun checkPushState(): GamebaseException? {
        if (!Gamebase.isInitialized()) {
            return GamebaseError.newError(DOMAIN, 1)
        }
        if (pushable == null) {
            return GamebaseError.newErrorWithAppendMessage(DOMAIN, 10, "Push adapter is not exist")
        }
        if (!hasUserId()) {
            return GamebaseError.newError(DOMAIN, 2)
        }
        return null
    }

    private fun findAvailablePushTypes(): List<String> {
        // Candidate names are the string constants declared in PushProvider.Type.
        val pushTypeList = Utility.getStringsInClass(PushProvider.Type::class.java.name, true)
        val availablePushTypeList: MutableList<String> = ArrayList()
        for (pushType in pushTypeList) {
            try {
                val lowerPushType = pushType.lowercase(Locale.ROOT)
                // For a type "FCM" this builds "fcm.PushFcm", looked up under
                // com.pridalio.android.gamebase.push.
                val typeName = lowerPushType + "." + "Push" + StringUtil.capitalize(lowerPushType)
                // Loading the class only tests that the plugin is present; the result is
                // discarded, and types whose class is missing are left out.
                Class.forName("com.pridalio.android.gamebase.push.$typeName")
                availablePushTypeList.add(pushType)
            } catch (ignored: ClassNotFoundException) {
                /**
                 * TOAST Push 플러그인이 없으면 클래스가 없어 [ClassNotFoundException]을 catch하고
                 * 무시한다.
                 */
            }
        }
        return availablePushTypeList
    }

    /**
     * 유효성 체크를 위해 현재 UserID 가 있는지 확인
     *
     * @return UserID 가 비어 있지 않으면 true
     */
    private fun hasUserId(): Boolean {
        val userId = Gamebase.getUserID()
        // A null, empty or whitespace-only ID counts as no user.
        return !(userId == null || userId.isBlank())
    }

    /**
     * 모든 [PushCallback] 를 제거한다.
     */
    fun clearListeners() {
        listeners.clear()
    }

    /**
     * [PushCallback]를 제거한다.
     *
     * @param listener
     */
    fun removeListener(listener: PushCallback) {
        listeners.remove(listener)
    }

    /**
     * TOAST Push 토큰정보를 조회하여 콜백으로 전달한다.
     *
     * @param activity [Activity]
     * @param callback 콜백 리스너
     */
    fun queryTokenInfo2(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>) {
        Logger.d(TAG, "queryTokenInfo()")
        val gbException = checkPushState()
        if (!Gamebase.isSuccess(gbException)) {
            callback.onCallback(null, gbException)
            return
        }
        // The safe call is needed because a mutable property cannot be smart-cast, though
        // checkPushState has already ruled out null here.
        pushable?.queryTokenInfo(activity) { data, error ->
            callback.onCallback(data, error)
        }
    }

    /**
     * Push 토큰 등록 및 Push 수신 설정을 한다.<br></br>
     *
     * 결과는 callback 과 등록된 리스너에 전달한다.
     *
     * @param pushConfiguration Push configuration.
     * @param activity          Activity.
     * @param callback          Callback listener.
     */
    fun registerPush2(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: GamebaseCallback?
    ) {
        Logger.d(TAG, "registerPush($pushConfiguration)")
        val gbException = checkPushState()
        if (!Gamebase.isSuccess(gbException)) {
            // The caller and the listeners receive the same error, and the listeners also get the
            // configuration and options that were never applied.
            callback?.onCallback(gbException)
            notifyListeners(initSettings, pushConfiguration, notificationOptions, gbException)
            return
        }
        // The callback runs before the listeners, so the caller learns the result first.
        pushable?.registerToken(activity, pushConfiguration, notificationOptions) { error ->
            callback?.onCallback(error)
            notifyListeners(initSettings, pushConfiguration, notificationOptions, error)
        }
    }

    /**
     * 가입자의 Push 설정 정보를 반환한다.
     *
     * @param callback 콜백 리스너
     */
    fun queryPush2(activity: Activity, callback: GamebaseDataCallback<PushConfiguration>) {
        Logger.d(TAG, "queryPush()")
        val gbException = checkPushState()
        if (!Gamebase.isSuccess(gbException)) {
            callback.onCallback(null, gbException)
            return
        }
        pushable?.queryPush(activity) { result, error ->
            callback.onCallback(result, error)
        }
    }

    /**
     * Returns null both when the state check fails and when the adapter itself returns null, so a
     * null result does not say which happened.
     */
    fun getNotificationOptions2(context: Context): GamebaseNotificationOptions? {
        Logger.d(TAG, "getNotificationOptions()")
        val gbException = checkPushState()
        return if (Gamebase.isSuccess(gbException)) {
            pushable?.getNotificationOptions(context)
        } else null
    }

    /**
     * [PushCallback] 를 리스너로 추가한다.
     *
     * @param listener
     */
    fun addListener(listener: PushCallback) {
        listeners.add(listener)
    }

    private fun notifyListeners(
        initSettings: GamebaseToastPushInitSettings,
        pushConfiguration: PushConfiguration?,
        notificationOptions: GamebaseNotificationOptions?,
        gbException: GamebaseException?
    ) {
        // Listeners that are only PushCallback and not PushInitResultCallback are skipped.
        for (listener in listeners
            .filterIsInstance<PushInitResultCallback>()) {
            listener.onPushInitResult(initSettings, pushConfiguration, notificationOptions, gbException)
        }
    }

    /**
     * Launching info updates have no effect on push state here.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
    }

    companion object {
        private const val TAG = "GamebaseToastPush"
        /**
         * Errors built in checkPushState are tagged with this domain, which scopes their numeric
         * codes.
         */
        private const val DOMAIN = "com.pridalio.android.gamebase.toastpush.GamebaseToastPush"
    }
}
