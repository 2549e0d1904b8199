package com.pridalio.android.gamebase

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.authtoken.observer.AuthTokenUpdateListener
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.internal.listeners.CoreDataInitializeListener
import com.pridalio.android.gamebase.internal.listeners.GamebaseCoreDataInitializeResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Creates the SDK's modules, connects them to the game server and to each other, and keeps the
 * logged-in user.
 */
class GamebaseCore private constructor() {
    var internalReport: GamebaseInternalReport? = null
        private set
    var analytics: GamebaseAnalytics? = null
        private set
    internal var toastIap: GamebaseToastIap? = null
        private set
    var isInitialized = false
        private set
    var isDebugMode = false
    var lastCachedActivity: Activity? = null
        private set
    val webSocketManager: GamebaseWebSocketManager = GamebaseWebSocketManager.getInstance()

    var launchingInfo: LaunchingInfo? = null
        private set
    private var authToken: AuthToken? = null
    var lastLoggedInProvider: String? = null
        private set

    private val launchingInfoListeners = CopyOnWriteArrayList<LaunchingInfoListener>()
    private val authTokenListeners = CopyOnWriteArrayList<AuthTokenUpdateListener>()
    private val coreDataInitializeListeners = CopyOnWriteArrayList<CoreDataInitializeListener>()

    val userId: String?
        get() = authToken?.userId
    val accessToken: String?
        get() = authToken?.accessToken

    fun initialize(activity: Activity, configuration: GamebaseConfiguration, callback: GamebaseDataCallback<LaunchingInfo?>?) {
        lastCachedActivity = activity
        callback?.onCallback(null, GamebaseError.newError(DOMAIN, 1))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    private fun runOnMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseCore"
        private val instance = GamebaseCore()

        @JvmStatic
        fun getInstance(): GamebaseCore = instance
    }
}
