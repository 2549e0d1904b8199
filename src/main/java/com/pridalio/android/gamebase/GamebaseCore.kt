package com.pridalio.android.gamebase

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.request.IdPLoginRequest
import com.pridalio.android.gamebase.auth.twitter.TwitterAuthProvider
import com.pridalio.android.gamebase.authtoken.observer.AuthTokenUpdateListener
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.auth.AuthProvider
import com.pridalio.android.gamebase.base.auth.AuthProviderConfiguration
import com.pridalio.android.gamebase.base.auth.AuthProviderCredential
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile
import com.pridalio.android.gamebase.base.purchase.GamebaseToastIapConfiguration
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.validation.ValidateDecorator
import com.pridalio.android.gamebase.internal.listeners.CoreDataInitializeListener
import com.pridalio.android.gamebase.internal.listeners.GamebaseCoreDataInitializeResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.report.ReportValidateDecorator
import com.pridalio.android.gamebase.terms.GamebaseTerms
import com.pridalio.android.gamebase.toastiap.GamebaseToastIap
import com.pridalio.android.gamebase.toastpush.GamebaseToastPush
import com.pridalio.android.gamebase.websocket.WebSocketRequest
import com.pridalio.android.gamebase.websocket.WebSocketResponseCallback
import org.json.JSONObject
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
    var toastIap: GamebaseToastIap? = null
        private set
    var contact: GamebaseContact? = null
        private set
    var terms: GamebaseTerms? = null
        private set
    var imageNotice: ImageNoticeApi? = null
        private set
    var toastPush: GamebaseToastPush? = null
        private set
    var isInitialized = false
        private set
    var isDebugMode = false
    var lastCachedActivity: Activity? = null
        private set
    val webSocketManager: GamebaseWebSocketManager = GamebaseWebSocketManager.getInstance()

    private var configuration: GamebaseConfiguration? = null
    var launchingInfo: LaunchingInfo? = null
        private set
    private var authToken: AuthToken? = null
    var lastLoggedInProvider: String? = null
        private set
    internal var authProvider: AuthProvider? = null
        private set
    private var trackedApplication: Application? = null

    private val launchingInfoListeners = CopyOnWriteArrayList<LaunchingInfoListener>()
    private val authTokenListeners = CopyOnWriteArrayList<AuthTokenUpdateListener>()
    private val coreDataInitializeListeners = CopyOnWriteArrayList<CoreDataInitializeListener>()

    val userId: String?
        get() = authToken?.userId
    val accessToken: String?
        get() = authToken?.accessToken

    /**
     * Fills the system info, starts the internal report and the language, connects to the server
     * the configuration names, asks it for the launching info, then creates and joins the modules.
     * The callback gets the launching info, or the error, on the main thread.
     */
    fun initialize(activity: Activity, configuration: GamebaseConfiguration, callback: GamebaseDataCallback<LaunchingInfo>?) {
        this.configuration = configuration
        lastCachedActivity = activity
        PreferencesUtil.initialize(activity.applicationContext)
        GamebaseSystemInfo.getInstance().initialize(activity.applicationContext, configuration)
        val report = internalReport ?: GamebaseInternalReport(activity.applicationContext, null, configuration.zoneType).also {
            internalReport = it
            ValidateDecorator.register(ReportValidateDecorator(it))
            coreDataInitializeListeners.add(it)
        }
        // Each new Application (a restarted app) gets its own foreground tracker, once.
        if (trackedApplication !== activity.application) {
            trackedApplication = activity.application
            activity.application.registerActivityLifecycleCallbacks(ForegroundTracker())
        }
        webSocketManager.disconnect()
        webSocketManager.initialize(configuration.serverUrl, null)
        webSocketManager.connect { _, connectError ->
            if (connectError != null) {
                onInitialized(configuration, null, connectError, callback)
                return@connect
            }
            val request = WebSocketRequest("launching", "getLaunching", configuration.serverApiVersion, configuration.appId, null, 3)
            request.putParameter("appVersion", configuration.appVersion)
            request.putParameter("deviceLanguage", GamebaseSystemInfo.getInstance().deviceLanguageCode)
            webSocketManager.request(request, WebSocketResponseCallback { _, response, requestError ->
                val error = requestError ?: if (response!!.isSuccess) null else response.toException(DOMAIN, request.requestName)
                val info = if (error == null) LaunchingInfo(JSONObject(response!!.bodyJson())) else null
                runOnMain {
                    if (info != null) createModules(activity, configuration, info, report)
                    onInitialized(configuration, info, error, callback)
                }
            })
        }
    }

    private fun createModules(activity: Activity, configuration: GamebaseConfiguration, info: LaunchingInfo, report: GamebaseInternalReport) {
        if (analytics == null) {
            val analytics = GamebaseAnalytics(webSocketManager).also { it.initialize(configuration) }
            val terms = GamebaseTerms(
                webSocketManager,
                PreferencesUtil.getEncryptedInt("terms_sequence", -1).takeIf { it != -1 },
                PreferencesUtil.getEncryptedString("terms_version", null),
                PreferencesUtil.getEncryptedString("terms_update_payload", null)
            )
            val contact = GamebaseContact(webSocketManager)
            val toastIap = GamebaseToastIap(activity, webSocketManager, GamebaseToastIapConfiguration(info.iapAppKey.orEmpty(), configuration.storeCode))
            val toastPush = GamebaseToastPush(activity, PUSH_TYPE, GamebaseToastPushInitSettings(info.pushAppKey.orEmpty(), PUSH_TYPE))
            analytics.addListener(report)
            terms.addListener(report)
            toastIap.addListener(analytics)
            toastPush.addListener(report)
            ServerPushEventManager.getInstance().addListener(report)
            launchingInfoListeners.addAll(listOf(GamebaseSystemInfo.getInstance().gamebaseLanguage, report, analytics, terms, contact, toastIap, toastPush))
            authTokenListeners.addAll(listOf(report, analytics, terms))
            this.analytics = analytics
            this.terms = terms
            this.contact = contact
            this.toastIap = toastIap
            this.toastPush = toastPush
            imageNotice = ImageNoticeApi(webSocketManager)
        }
        launchingInfo = info
        launchingInfoListeners.forEach { it.onLaunchingInfoUpdate(info) }
    }

    private fun onInitialized(configuration: GamebaseConfiguration, info: LaunchingInfo?, error: GamebaseException?, callback: GamebaseDataCallback<LaunchingInfo>?) {
        isInitialized = error == null
        val result = GamebaseCoreDataInitializeResult(configuration, error)
        coreDataInitializeListeners.forEach { it.onCoreDataInitialized(result) }
        runOnMain { callback?.onCallback(info, error) }
    }

    /**
     * Logs in with a credential the game already has from its IdP: provider_name, access_token and,
     * where the IdP needs them, client_id, access_token_secret, authorization_code, session.
     */
    fun loginWithCredential(credential: Map<String, Any>, callback: GamebaseDataCallback<AuthToken>?) {
        val providerName = credential["provider_name"] as String?
        val configuration = AuthProviderConfiguration(providerName, credential["client_id"] as String? ?: providerName)
        val providerCredential = AuthProviderCredential(
            providerName,
            credential["access_token"] as String?,
            credential["access_token_secret"] as String?,
            credential["authorization_code"] as String?,
            null,
            credential["session"] as String?
        )
        idPLogin(configuration, providerCredential) { authToken, error ->
            internalReport?.reportLoginWithCredential(credential, error)
            callback?.onCallback(authToken, error)
        }
    }

    /**
     * Logs in through the IdP's own login (the provider named by the configuration), then with the
     * credential it gives.
     */
    fun login(activity: Activity, configuration: AuthProviderConfiguration, callback: GamebaseDataCallback<AuthToken>?) {
        val provider: AuthProvider = when (configuration.providerName) {
            "twitter" -> TwitterAuthProvider()
            else -> {
                val error = GamebaseError.newErrorWithAppendMessage(DOMAIN, 3, "Unknown provider: ${configuration.providerName}")
                internalReport?.reportLogin(configuration.providerName, configuration.additionalInfo, error)
                callback?.onCallback(null, error)
                return
            }
        }
        authProvider = provider
        provider.initialize(activity.applicationContext, configuration)
        provider.login(activity, configuration, object : AuthProvider.LoginCallback {
            override fun onSuccess(credential: AuthProviderCredential?, profile: AuthProviderProfile?) {
                idPLogin(configuration, credential) { authToken, error ->
                    internalReport?.reportLogin(configuration.providerName, configuration.additionalInfo, error)
                    callback?.onCallback(authToken, error)
                }
            }

            override fun onFail(gbException: GamebaseException?) {
                internalReport?.reportLogin(configuration.providerName, configuration.additionalInfo, gbException)
                callback?.onCallback(null, gbException)
            }

            override fun onCancel(data: Intent?) {
                val error = GamebaseError.newError(DOMAIN, GamebaseError.USER_CANCELED)
                internalReport?.reportLogin(configuration.providerName, configuration.additionalInfo, error)
                callback?.onCallback(null, error)
            }
        })
    }

    private fun idPLogin(
        configuration: AuthProviderConfiguration,
        credential: AuthProviderCredential?,
        callback: GamebaseDataCallback<AuthToken>
    ) {
        val systemInfo = GamebaseSystemInfo.getInstance()
        val request = IdPLoginRequest(configuration, credential, systemInfo.serverApiVersion, systemInfo.appId)
        webSocketManager.request(request) { _, response, requestError ->
            val error = requestError ?: if (response!!.isSuccess) null else response.toException(DOMAIN, request.requestName)
            val token = if (error == null) AuthToken.from(JSONObject(response!!.bodyJson())) else null
            runOnMain {
                if (token != null) {
                    authToken = token
                    lastLoggedInProvider = configuration.providerName
                    PreferencesUtil.putEncryptedString("auth_last_logged_in_user_id", token.userId)
                    PreferencesUtil.putEncryptedString("auth_last_logged_in_idp", configuration.providerName)
                    authTokenListeners.forEach { it.onAuthTokenUpdate(token, configuration.providerName, null) }
                }
                callback.onCallback(token, error)
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        authProvider?.onActivityResult(requestCode, resultCode, data)
    }

    private fun runOnMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Tells the server-push manager when the app goes to the background (no activity started) and
     * comes back. An activity started before the tracker was registered still counts when it stops.
     */
    private class ForegroundTracker : Application.ActivityLifecycleCallbacks {
        private val started = HashSet<Activity>()

        override fun onActivityStarted(activity: Activity) {
            if (started.isEmpty()) ServerPushEventManager.getInstance().lifecycleObserver.onEnterForeground()
            started.add(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            started.remove(activity)
            if (started.isEmpty()) ServerPushEventManager.getInstance().lifecycleObserver.onEnterBackground()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseCore"
        private const val PUSH_TYPE = "FCM"
        private val instance = GamebaseCore()

        @JvmStatic
        fun getInstance(): GamebaseCore = instance
    }
}
