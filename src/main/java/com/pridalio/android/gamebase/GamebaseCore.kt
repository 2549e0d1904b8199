/*
 * Process-wide singleton that initialises the SDK and handles login. initialize stores the
 * configuration, prepares preferences, system info and the internal report, connects the WebSocket
 * to the configured server and requests launching info; on success, createModules builds the
 * analytics, terms, contact, IAP, push and image-notice modules once, wires their listeners, and
 * broadcasts each new launching info to them. Login paths get an IdP credential from a map, a
 * provider's own login or the member web-view screen, send it over the WebSocket, and keep the
 * returned token, which the token listeners receive. Results are posted to the main thread, and
 * activity results must be forwarded for provider and member logins to finish.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pridalio.android.gamebase.auth.activity.LoginIntentKeys
import com.pridalio.android.gamebase.auth.activity.MemberWebViewLoginActivity
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.request.AddMappingRequest
import com.pridalio.android.gamebase.auth.request.IdPLoginRequest
import com.pridalio.android.gamebase.auth.request.TransferAccountWithIdPLoginRequest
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
    /**
     * Created on the first initialize and reused on later ones, so its decorator and listeners are
     * registered only once.
     */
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
    /**
     * Set only by onInitialized: true when the latest initialize finished without error, so a
     * failed re-initialise turns it back to false.
     */
    var isInitialized = false
        private set
    var isDebugMode = false
    var lastCachedActivity: Activity? = null
        private set
    /**
     * A shared singleton; initialize disconnects it and points it at the new server rather than
     * creating another manager.
     */
    val webSocketManager: GamebaseWebSocketManager = GamebaseWebSocketManager.getInstance()

    private var configuration: GamebaseConfiguration? = null
    var launchingInfo: LaunchingInfo? = null
        private set
    /**
     * Set only by a successful idPLogin and cleared by forgetUser; userId and accessToken read
     * through it and are null while logged out.
     */
    private var authToken: AuthToken? = null
    var lastLoggedInProvider: String? = null
        private set
    /**
     * Only the Twitter branch of providerLogin sets this, as soon as that login starts and
     * whatever its outcome; credential logins and member web-view logins leave it as it was.
     * logout, withdraw and onActivityResult use it.
     */
    internal var authProvider: AuthProvider? = null
        private set
    // What the member web-view login does with the screen's result (resultCode, data)
    private var memberLoginResult: ((Int, Intent?) -> Unit)? = null
    /**
     * Compared by identity, so each Application object gets exactly one lifecycle tracker.
     */
    private var trackedApplication: Application? = null

    /**
     * Copy-on-write lists let callbacks iterate the listeners while other calls add to them.
     */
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
        // PreferencesUtil is set up first because GamebaseSystemInfo.initialize reads the stored
        // guest UUID through it.
        this.configuration = configuration
        lastCachedActivity = activity
        PreferencesUtil.initialize(activity.applicationContext)
        GamebaseSystemInfo.getInstance().initialize(activity.applicationContext, configuration)
        // On a re-initialise the existing report is reused, so it keeps the zone of the first
        // configuration it was built with.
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
        // Any earlier connection is dropped before the manager is pointed at the new server, so a
        // repeated initialize starts from a fresh connection.
        webSocketManager.disconnect()
        webSocketManager.initialize(configuration.serverUrl, null)
        webSocketManager.connect { _, connectError ->
            if (connectError != null) {
                // A connect failure ends initialize here: no launching request, no modules,
                // isInitialized false, and the callback gets null info with the error.
                onInitialized(configuration, null, connectError, callback)
                return@connect
            }
            // The launching request carries the configured API version and app id, and sends the
            // app version and device language as parameters.
            val request = WebSocketRequest("launching", "getLaunching", configuration.serverApiVersion, configuration.appId, null, 3)
            request.putParameter("appVersion", configuration.appVersion)
            request.putParameter("deviceLanguage", GamebaseSystemInfo.getInstance().deviceLanguageCode)
            webSocketManager.request(request, WebSocketResponseCallback { _, response, requestError ->
                val error = requestError ?: if (response!!.isSuccess) null else response.toException(DOMAIN, request.requestName)
                // Parsing runs on the WebSocket callback thread. On the main thread, modules are
                // built before onInitialized runs, so the listeners have the launching info before
                // the game's callback fires.
                val info = if (error == null) LaunchingInfo(JSONObject(response!!.bodyJson())) else null
                runOnMain {
                    if (info != null) createModules(activity, configuration, info, report)
                    onInitialized(configuration, info, error, callback)
                }
            })
        }
    }

    /**
     * analytics marks the first run: the modules and their listener wiring are built only once,
     * and later calls only store the new launching info and broadcast it.
     */
    private fun createModules(activity: Activity, configuration: GamebaseConfiguration, info: LaunchingInfo, report: GamebaseInternalReport) {
        if (analytics == null) {
            val analytics = GamebaseAnalytics(webSocketManager).also { it.initialize(configuration) }
            // A stored terms sequence of -1, which is also the default when none is saved, is
            // passed as null.
            val terms = GamebaseTerms(
                webSocketManager,
                PreferencesUtil.getEncryptedInt("terms_sequence", -1).takeIf { it != -1 },
                PreferencesUtil.getEncryptedString("terms_version", null),
                PreferencesUtil.getEncryptedString("terms_update_payload", null)
            )
            val contact = GamebaseContact(webSocketManager)
            // A missing IAP or push app key in the launching info is passed as an empty string,
            // not null.
            val toastIap = GamebaseToastIap(activity, webSocketManager, GamebaseToastIapConfiguration(info.iapAppKey.orEmpty(), configuration.storeCode))
            val toastPush = GamebaseToastPush(activity, PUSH_TYPE, GamebaseToastPushInitSettings(info.pushAppKey.orEmpty(), PUSH_TYPE))
            // The report listens to analytics, terms, push and server-push events; analytics
            // listens to IAP.
            analytics.addListener(report)
            terms.addListener(report)
            toastIap.addListener(analytics)
            toastPush.addListener(report)
            ServerPushEventManager.getInstance().addListener(report)
            // Each broadcast runs in this list's order, starting with the language object of
            // GamebaseSystemInfo.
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
        // Runs on every successful initialize, including the first, after the module fields above
        // are set.
        launchingInfoListeners.forEach { it.onLaunchingInfoUpdate(info) }
    }

    private fun onInitialized(configuration: GamebaseConfiguration, info: LaunchingInfo?, error: GamebaseException?, callback: GamebaseDataCallback<LaunchingInfo>?) {
        // The core-data listeners, including the report, run on the thread that called
        // onInitialized: the connect callback after a connect failure, or the main thread after a
        // launching response. Only the game's callback is posted again to the main thread.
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
        // Example: a map with provider_name "p" and access_token "t" gives a configuration whose
        // client id falls back to "p", and a credential whose secret, code and session are null.
        val (configuration, providerCredential) = fromCredential(credential)
        // The report and the game's callback both run after idPLogin has stored any token and told
        // the token listeners.
        idPLogin(configuration, providerCredential) { authToken, error ->
            internalReport?.reportLoginWithCredential(credential, error)
            callback?.onCallback(authToken, error)
        }
    }

    /**
     * Logs in through the IdP's own login (the provider named by the configuration, or the member
     * web-view login page its additionalInfo gives), then with the credential it gives.
     */
    fun login(activity: Activity, configuration: AuthProviderConfiguration, callback: GamebaseDataCallback<AuthToken>?) {
        // Wraps the game's callback so that every outcome, including a provider failure or cancel,
        // is reported once before the game hears of it.
        val done = GamebaseDataCallback<AuthToken> { authToken, error ->
            internalReport?.reportLogin(configuration.providerName, configuration.additionalInfo, error)
            callback?.onCallback(authToken, error)
        }
        providerLogin(activity, configuration) { credential, error ->
            if (credential == null) done.onCallback(null, error) else idPLogin(configuration, credential, callback = done)
        }
    }

    /**
     * The IdP's own login: Twitter's, or the member web-view login page that the configuration's
     * additionalInfo gives under LoginIntentKeys' names. The callback gets the IdP's credential or the error.
     */
    private fun providerLogin(activity: Activity, configuration: AuthProviderConfiguration, callback: GamebaseDataCallback<AuthProviderCredential>) {
        // additionalInfo counts as a login page only when it holds the URL key. Twitter is checked
        // first, so a Twitter configuration that also has a URL still uses the Twitter provider.
        val loginPage = configuration.additionalInfo?.takeIf { it.containsKey(LoginIntentKeys.URL_KEY) }
        val provider: AuthProvider = when {
            configuration.providerName == "twitter" -> TwitterAuthProvider()
            // Both of the other branches return from providerLogin here, so they never touch
            // authProvider; an unknown provider fails with INVALID_PARAMETER and its name.
            loginPage != null -> return memberWebViewLogin(activity, configuration.providerName, loginPage, callback)
            else -> return callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER, "Unknown provider: ${configuration.providerName}"))
        }
        // Stored before the login starts so that onActivityResult can route the provider's
        // activity results to it.
        authProvider = provider
        provider.initialize(activity.applicationContext, configuration)
        provider.login(activity, configuration, object : AuthProvider.LoginCallback {
            override fun onSuccess(credential: AuthProviderCredential?, profile: AuthProviderProfile?) {
                // The profile is dropped; only the credential is passed on.
                callback.onCallback(credential, null)
            }

            override fun onFail(gbException: GamebaseException?) {
                callback.onCallback(null, gbException)
            }

            override fun onCancel(data: Intent?) {
                // The cancel data is ignored; every cancel becomes USER_CANCELED.
                callback.onCallback(null, GamebaseError.newError(DOMAIN, GamebaseError.USER_CANCELED))
            }
        })
    }

    /** Starts MemberWebViewLoginActivity on the login page; onActivityResult turns its result into the credential. */
    private fun memberWebViewLogin(activity: Activity, providerName: String?, loginPage: Map<String, Any>, callback: GamebaseDataCallback<AuthProviderCredential>) {
        val intent = Intent(activity, MemberWebViewLoginActivity::class.java)
        // Each of the five page values is copied as a string extra; a key missing from the map
        // gives a null extra.
        listOf(LoginIntentKeys.URL_KEY, LoginIntentKeys.SERVICE_CALLBACK_URL_KEY, LoginIntentKeys.TITLE_KEY, LoginIntentKeys.TITLE_BG_COLOR_KEY, LoginIntentKeys.TITLE_TEXT_COLOR_KEY)
            .forEach { intent.putExtra(it, loginPage[it]?.toString()) }
        // Only one pending member login is kept: a second start replaces this handler, and
        // onActivityResult clears it after its first use.
        memberLoginResult = { resultCode, data ->
            when (resultCode) {
                // RESULT_OK builds the credential from the screen's access token, authorization
                // code and session; RESULT_FIRST_USER carries the error as a JSON string; any
                // other code, such as RESULT_CANCELED, counts as a user cancel.
                Activity.RESULT_OK -> callback.onCallback(AuthProviderCredential(providerName, data?.getStringExtra(LoginIntentKeys.ACCESS_TOKEN_KEY),
                    authorizationCode = data?.getStringExtra(LoginIntentKeys.AUTH_CODE_KEY), session = data?.getStringExtra(LoginIntentKeys.AUTH_SESSION_KEY)), null)
                Activity.RESULT_FIRST_USER -> callback.onCallback(null, GamebaseException.from(data?.getStringExtra(LoginIntentKeys.ERROR_JSON_STRING_KEY)))
                else -> callback.onCallback(null, GamebaseError.newError(DOMAIN, GamebaseError.USER_CANCELED))
            }
        }
        // The result comes back only if the game forwards its onActivityResult to
        // Gamebase.onActivityResult.
        activity.startActivityForResult(intent, MEMBER_LOGIN_REQUEST_CODE)
    }

    /**
     * The default request is a plain IdP login; transferAccountWithIdPLogin passes its own request
     * and shares the token handling below.
     */
    private fun idPLogin(
        configuration: AuthProviderConfiguration,
        credential: AuthProviderCredential?,
        request: WebSocketRequest = IdPLoginRequest(configuration, credential, GamebaseSystemInfo.getInstance().serverApiVersion, GamebaseSystemInfo.getInstance().appId),
        callback: GamebaseDataCallback<AuthToken>
    ) {
        webSocketManager.request(request) { _, response, requestError ->
            val error = requestError ?: if (response!!.isSuccess) null else response.toException(DOMAIN, request.requestName)
            val token = if (error == null) AuthToken.from(JSONObject(response!!.bodyJson())) else null
            runOnMain {
                // On success the token and provider are kept in memory, the user id and provider
                // name are saved encrypted, and the token listeners are told, all on the main
                // thread and before the caller's callback.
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

    /**
     * Logs in as the user of a transfer account (its id and password); the IdP account of the credential
     * (a map as loginWithCredential takes) joins that user.
     */
    fun transferAccountWithIdPLogin(accountId: String, accountPassword: String, credential: Map<String, Any>, callback: GamebaseDataCallback<AuthToken>?) {
        val (configuration, providerCredential) = fromCredential(credential)
        val systemInfo = GamebaseSystemInfo.getInstance()
        val request = TransferAccountWithIdPLoginRequest(accountId, accountPassword, configuration, providerCredential, systemInfo.serverApiVersion, systemInfo.appId)
        // A transfer goes through idPLogin, so on success it replaces the current token like any
        // other login.
        idPLogin(configuration, providerCredential, request) { authToken, error ->
            internalReport?.reportTransferAccount(accountId, authToken, error)
            callback?.onCallback(authToken, error)
        }
    }

    /** Adds the IdP account of the credential (a map as loginWithCredential takes) to the logged-in user's. */
    fun addMappingWithCredential(credential: Map<String, Any>, callback: GamebaseDataCallback<AuthToken>?) {
        val (configuration, providerCredential) = fromCredential(credential)
        // No activity and no key: the credential is sent at once as a normal mapping.
        mapIdP(null, configuration, providerCredential, null) { authToken, error ->
            internalReport?.reportAddMappingWithCredential(credential, error)
            callback?.onCallback(authToken, error)
        }
    }

    /** As addMappingWithCredential, moving an IdP account of another user's with the forcingMappingKey its refusal gave. */
    fun addMappingForciblyWithCredential(credential: Map<String, Any>, forcingMappingKey: String, callback: GamebaseDataCallback<AuthToken>?) {
        val (configuration, providerCredential) = fromCredential(credential)
        mapIdP(null, configuration, providerCredential, forcingMappingKey) { authToken, error ->
            internalReport?.reportAddMappingForciblyWithCredential(forcingMappingKey, credential, error)
            callback?.onCallback(authToken, error)
        }
    }

    /** Adds the IdP account the provider's own login gives (as login does) to the logged-in user's. */
    fun addMapping(activity: Activity, configuration: AuthProviderConfiguration, callback: GamebaseDataCallback<AuthToken>?) {
        mapIdP(activity, configuration, null, null) { authToken, error ->
            internalReport?.reportAddMapping(configuration.providerName, configuration.additionalInfo, error)
            callback?.onCallback(authToken, error)
        }
    }

    /** As addMapping, moving an IdP account of another user's with the forcingMappingKey its refusal gave. */
    fun addMappingForcibly(activity: Activity, configuration: AuthProviderConfiguration, forcingMappingKey: String, callback: GamebaseDataCallback<AuthToken>?) {
        mapIdP(activity, configuration, null, forcingMappingKey) { authToken, error ->
            internalReport?.reportAddMappingForcibly(forcingMappingKey, configuration.providerName, configuration.additionalInfo, error)
            callback?.onCallback(authToken, error)
        }
    }

    /**
     * Sends addMapping for the credential or, given an activity, the one the provider's own login gives.
     * Fails with error 2 before login; a refusal's error carries the server's forcingMappingKey in its extras.
     */
    private fun mapIdP(activity: Activity?, configuration: AuthProviderConfiguration, credential: AuthProviderCredential?, forcingMappingKey: String?, callback: GamebaseDataCallback<AuthToken>) {
        // The token is read before any provider login, so a logged-out call fails without showing
        // the provider's screen.
        val token = authToken ?: return callback.onCallback(null, GamebaseError.newError(DOMAIN, 2))
        if (activity != null) {
            // The second pass is called with a null activity, so it skips this branch and builds
            // the request with the credential the provider gave.
            return providerLogin(activity, configuration) { idPCredential, error ->
                if (idPCredential == null) callback.onCallback(null, error) else mapIdP(null, configuration, idPCredential, forcingMappingKey, callback)
            }
        }
        val systemInfo = GamebaseSystemInfo.getInstance()
        // The key chooses the request form: without it the forcing flag is false; with it the flag
        // is true and the key is sent.
        val request = if (forcingMappingKey == null) {
            AddMappingRequest(token.userId, token.accessToken, false, configuration, credential, systemInfo.serverApiVersion, systemInfo.appId)
        } else {
            AddMappingRequest(token.userId, token.accessToken, true, forcingMappingKey, configuration, credential, systemInfo.serverApiVersion, systemInfo.appId)
        }
        webSocketManager.request(request) { _, response, requestError ->
            val error = requestError ?: if (response!!.isSuccess) null else response.toException(DOMAIN, request.requestName).apply {
                // An empty or absent forcingMappingKey in the body adds no extra.
                JSONObject(response.bodyJson()).optString("forcingMappingKey").takeIf { it.isNotEmpty() }?.let { putExtra("forcingMappingKey", it) }
            }
            // Unlike idPLogin, a mapping result does not replace authToken or notify the token
            // listeners; it only goes to the callback.
            val mapped = if (error == null) AuthToken.from(JSONObject(response!!.bodyJson())) else null
            runOnMain { callback.onCallback(mapped, error) }
        }
    }

    /** Logs out: the current provider's logout where there is one, then the user is forgotten. */
    fun logout(activity: Activity, callback: GamebaseCallback?) {
        // forgetUser runs before the report and the callback, so both see the user logged out, and
        // the report always gets a null error.
        val done: () -> Unit = { forgetUser(); internalReport?.reportLogout(null); callback?.onCallback(null) }
        // With no current provider (credential or member web-view logins), logout finishes at
        // once; whatever the provider's callback passes is ignored.
        authProvider.let { if (it != null) it.logout(activity) { done() } else done() }
    }

    /** Withdraws: the current provider's withdraw where there is one, then the user is forgotten. */
    fun withdraw(activity: Activity, callback: GamebaseCallback?) {
        val done: () -> Unit = { forgetUser(); internalReport?.reportWithdraw(null); callback?.onCallback(null) }
        // Same flow as logout, using the provider's withdraw instead.
        authProvider.let { if (it != null) it.withdraw(activity) { done() } else done() }
    }

    /**
     * lastLoggedInProvider and the encrypted values saved at login are left as they are.
     */
    private fun forgetUser() {
        authToken = null
        authProvider = null
    }

    /** The IdP configuration and credential of a credential map as loginWithCredential takes it. */
    private fun fromCredential(credential: Map<String, Any>): Pair<AuthProviderConfiguration, AuthProviderCredential> {
        // Each value is cast to String?, so an absent key gives null, while a value of another
        // type under one of these keys makes the cast throw.
        val providerName = credential["provider_name"] as String?
        val configuration = AuthProviderConfiguration(providerName, credential["client_id"] as String? ?: providerName)
        // The fifth credential argument is always null here.
        val providerCredential = AuthProviderCredential(
            providerName,
            credential["access_token"] as String?,
            credential["access_token_secret"] as String?,
            credential["authorization_code"] as String?,
            null,
            credential["session"] as String?
        )
        return Pair(configuration, providerCredential)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The member-login code is handled here and never reaches authProvider; the handler is
        // cleared after one call, so a repeated result is ignored.
        if (requestCode == MEMBER_LOGIN_REQUEST_CODE) {
            memberLoginResult?.invoke(resultCode, data)
            memberLoginResult = null
            return
        }
        // Any other code goes to the current provider, if there is one.
        authProvider?.onActivityResult(requestCode, resultCode, data)
    }

    private fun runOnMain(block: () -> Unit) {
        // Posts even when already on the main thread, so the block always runs later and never
        // inline.
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Tells the server-push manager when the app goes to the background (no activity started) and
     * comes back. An activity started before the tracker was registered still counts when it stops.
     */
    private class ForegroundTracker : Application.ActivityLifecycleCallbacks {
        /**
         * Example: A starts (set goes from empty to 1, foreground), B starts (2), A stops (1), B
         * stops (0, background). A stop for an activity that was never added leaves the set
         * unchanged, but if the set is empty it reports background again.
         */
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
        /**
         * Tags every error this class creates.
         */
        private const val DOMAIN = "com.pridalio.android.gamebase.GamebaseCore"
        private const val PUSH_TYPE = "FCM"
        /**
         * Lets onActivityResult tell member-login results from a provider's.
         */
        private const val MEMBER_LOGIN_REQUEST_CODE = 38502
        private val instance = GamebaseCore()

        @JvmStatic
        fun getInstance(): GamebaseCore = instance
    }
}
