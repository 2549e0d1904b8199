/*
 * Turns SDK events such as login, mapping, transfer, purchase, push, web view, terms, observer and
 * server-push events into named field maps, and sends stability log entries through a Logger built
 * from a LaunchingStability record. The constructor sets the state to ASYNC_INITIALIZING and
 * returns at once. A background thread picks the record from the given value, or else from a
 * bundled JSON file and a copy saved in encrypted preferences, then creates the logger and sets
 * the state to INITIALIZED. report() is the gate for sending: during initialization it waits in a
 * coroutine, then sends only if the record allows it. Encrypted preferences also hold the chosen
 * record, the last logged-in user fields and a counter of failed initializations.
 */
package com.pridalio.android.gamebase

import android.content.Context
import android.content.pm.PackageManager
import com.pridalio.android.ServiceZone
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration
import com.pridalio.android.gamebase.authtoken.observer.AuthTokenUpdateListener
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.base.TaskRunner
import com.pridalio.android.gamebase.base.util.CoroutineLauncher
import com.pridalio.android.gamebase.base.util.CoroutineLauncher.Companion.launchNamed
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.tracking.listener.GameUserDataListener
import com.pridalio.android.gamebase.tracking.listener.LevelUpDataListener
import com.pridalio.android.gamebase.tracking.listener.PurchaseCompleteListener
import com.pridalio.android.gamebase.tracking.listener.PurchaseListener
import com.pridalio.android.gamebase.gamebaseevents.listeners.ResetUserLevelListener
import com.pridalio.android.gamebase.internal.data.InternalReportStability
import com.pridalio.android.gamebase.internal.listeners.CoreDataInitializeListener
import com.pridalio.android.gamebase.internal.listeners.GamebaseCoreDataInitializeResult
import com.pridalio.android.gamebase.internal.listeners.GamebaseSystemInfoWrongChangedStoreCode
import com.pridalio.android.gamebase.internal.listeners.ObserverDataListener
import com.pridalio.android.gamebase.internal.listeners.ServerPushDataListener
import com.pridalio.android.gamebase.internal.listeners.SystemInfoListener
import com.pridalio.android.gamebase.language.LocalizedStringLoader
import com.pridalio.android.gamebase.language.LocalizedStringLoaderFactory
import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.launching.data.LaunchingStability
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.observer.ObserverData
import com.pridalio.android.gamebase.push.callback.PushInitResultCallback
import com.pridalio.android.gamebase.reporttask.InternalReportTask
import com.pridalio.android.gamebase.serverpush.ServerPushData
import com.pridalio.android.gamebase.terms.listener.TermsUpdateListener
import com.pridalio.android.logger.LogLevel
import com.pridalio.android.logger.Logger
import com.pridalio.android.logger.LoggerConfiguration
import com.pridalio.android.logger.LoggerManager
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.properties.Delegates
import com.pridalio.android.gamebase.base.log.Logger as BaseLogger

/**
 * class to deliver Gamebase common log
 *
 * 라이브 서비스 사용을 위해 초기화 및 게임로그 전송에 필요한 작업을 담당한다
 */
class GamebaseInternalReport(
    context: Context,
    launchingStability: LaunchingStability?,
    userZoneType: String?
) : LaunchingInfoListener(),
    AuthTokenUpdateListener,
    PushInitResultCallback,
    ServerPushDataListener,
    SystemInfoListener,
    ObserverDataListener,
    GameUserDataListener,
    LevelUpDataListener,
    PurchaseCompleteListener,
    ResetUserLevelListener,
    PurchaseListener,
    TermsUpdateListener,
    CoreDataInitializeListener {

    /**
     * Null until the background thread finishes, and stays null when no stability record is found
     * or logger creation fails. In that case report() drops every entry.
     */
    private var logger: Logger? = null
    /**
     * Written once by the background thread. The reporting gate, the purchase detail check and the
     * failure counter all read it, and it is null when neither the caller nor the files gave a
     * record.
     */
    private var launchingStabilityInfo: LaunchingStability? = null
    private lateinit var gamebaseStringLoader: LocalizedStringLoader
    /**
     * Read by report() to decide whether to wait at all. Unlike the counter in post(), this one
     * lives on the instance.
     */
    private var elapsedWaitTime : Long = 0L

    /**
     * The state goes NOT_INITIALIZED, then ASYNC_INITIALIZING as soon as init runs, then
     * INITIALIZED when the background thread ends. It never goes back, even when initialization
     * failed.
     */
    enum class InitStatus { NOT_INITIALIZED, ASYNC_INITIALIZING, INITIALIZED }

    /**
     * Kept in an AtomicReference because init's thread writes it while report() and post()
     * coroutines poll it from other threads.
     */
    private var initStatus = AtomicReference(InitStatus.NOT_INITIALIZED)


    /**
     * Assigning a new pair rebuilds gamebaseStringLoader. Delegates.observable does not call the
     * callback for the initial value, so the lateinit loader is unset until the background thread
     * creates it explicitly.
     */
    private var gamebaseStringSourceInfoPair: Pair<GamebaseStringSourceType, String> by Delegates.observable(
        Pair(GamebaseStringSourceType.FILE, DEFAULT_FILE_NAME)
    ) { _, _, newValue ->
        gamebaseStringLoader = LocalizedStringLoaderFactory.createLoaderFromPair(newValue)
    }

    init {
        // Set before the thread starts, so any report() or post() made from here on waits for
        // initialization instead of being dropped at once.
        initStatus.set(InitStatus.ASYNC_INITIALIZING)

        initGameInfo(context)

        // The zone comes from the argument if it is non-empty. Otherwise it comes from the saved
        // preference, and then from "real" when the preference is absent or reading it throws.
        val userServiceZoneValue: String = if (userZoneType.isNullOrEmpty()) {
            try {
                PreferencesUtil.getEncryptedString(INIT_LAST_USER_ZONE_TYPE, "real") ?: "real"
            } catch (e: Exception) {
                "real"
            }
        } else {
            userZoneType
        }

        // Everything below runs off the caller's thread, so the constructor finishes before the
        // logger exists.
        thread {
            var launchingStabilityInfoRef = launchingStability

            var loggerInstance : Logger? = null
            var preferenceException : Exception? = null

            // File and preference lookup only happens when the caller gave no record. A record
            // passed in is used as is, without any version comparison.
            if (null == launchingStabilityInfoRef) {
                try {
                    // Built here by hand because the observable delegate never ran for the initial
                    // pair, and load() below needs the loader.
                    gamebaseStringLoader =
                        LocalizedStringLoaderFactory.createLoaderFromPair(gamebaseStringSourceInfoPair)
                    // A null result from load() makes !! throw. The outer catch turns that into a
                    // null record, so no logger is created.
                    val json = gamebaseStringLoader.load(context, gamebaseStringSourceInfoPair.second)!!

                    val stabilityInfo: InternalReportStability =
                        JsonUtil.fromJson<InternalReportStability>(
                            json,
                            InternalReportStability::class.java
                        )

                    // Any zone string other than "alpha" or "beta", including unknown values,
                    // selects the real entry.
                    val defaultStabilityInfo = when (userServiceZoneValue) {
                        "alpha" -> stabilityInfo.alpha
                        "beta" -> stabilityInfo.beta
                        else -> stabilityInfo.real
                    }

                    try {
                        val data = PreferencesUtil.getEncryptedString(
                            INTERNAL_REPORT_CONFIGURATION,
                            null
                        )
                        // A missing or empty saved value counts as no saved record, so the default
                        // from the file is used below.
                        if (data.isNullOrEmpty()) {
                            launchingStabilityInfoRef = null
                        } else {
                            val savedStabilityInfo: InternalReportStability =
                                JsonUtil.fromJson<InternalReportStability>(
                                    data,
                                    InternalReportStability::class.java
                                )

                            launchingStabilityInfoRef = when (userServiceZoneValue) {
                                "alpha" -> savedStabilityInfo.alpha
                                "beta" -> savedStabilityInfo.beta
                                else -> savedStabilityInfo.real
                            }
                        }

                    } catch (e: Exception) {
                        // A failure while reading or parsing the saved copy only clears the saved
                        // record. The default file record still applies.
                        BaseLogger.v(TAG, "There's not exist in preference : INTERNAL_REPORT_CONFIGURATION")
                        launchingStabilityInfoRef = null
                    }

                    // 저장된 정보가 없거나 기본 파일의 appKeyVersion 이 더 높으면 기본 파일 정보를 사용
                    if ((launchingStabilityInfoRef == null) ||
                        (launchingStabilityInfoRef.appKeyVersion < defaultStabilityInfo.appKeyVersion)
                    ) {
                        // For example, a saved appKeyVersion of 3 against a default of 5 picks the
                        // default. Equal versions keep the saved record, because the comparison is
                        // strict.
                        launchingStabilityInfoRef = defaultStabilityInfo
                    }

                } catch (e: Exception) {
                    // Any failure while loading the default file leaves the record null. The state
                    // still becomes INITIALIZED below, but with no logger, so every report is
                    // dropped.
                    e.printStackTrace()
                    BaseLogger.w(TAG, "Failed to load defaultstability.json : ${e.message}")
                    launchingStabilityInfoRef = null
                }
            }

            // Published before initStatus is set to INITIALIZED. The atomic set then makes the
            // record visible to any thread that sees INITIALIZED.
            this.launchingStabilityInfo = launchingStabilityInfoRef

            // 정상적으로 json 정보를 얻은 경우 해당 값을 preference 에 기록
            if (null != launchingStabilityInfoRef) {
                try {
                    // Stored as {"<zone>": {...}}, for example {"beta": {...}}, which is the shape
                    // the saved-record parsing above reads back through the alpha, beta or real
                    // property. The stored object holds only the current zone's entry.
                    val internalReportConfiguration = JSONObject().put(
                         userServiceZoneValue, JSONObject(launchingStabilityInfoRef.toJsonString())
                    )
                    try {
                        // A failed write is kept aside and reported later instead of being
                        // rethrown, so the logger is still created.
                        PreferencesUtil.putEncryptedString(
                            INTERNAL_REPORT_CONFIGURATION,
                            internalReportConfiguration.toString()
                        )
                    } catch (e: Exception) {
                        preferenceException = e
                        e.printStackTrace()
                        BaseLogger.w(TAG, "Exception occurred : ${e.message}")
                    }

                    // The lower-case zone string is uppercased before conversion, so "alpha"
                    // becomes "ALPHA", with ServiceZone.REAL as the second argument.
                    val serviceZone = ServiceZone.toServiceZone(userServiceZoneValue.uppercase(), ServiceZone.REAL)

                    val loggerConfig =  LoggerConfiguration.Builder()
                        .setAppKey(launchingStabilityInfoRef.appKey)
                        .setServiceZone(serviceZone)
                        .build()

                    // When newLogger throws IllegalStateException, the logger already registered
                    // under the same appKey is reused. A NameNotFoundException leaves the logger
                    // null.
                    loggerInstance = try {
                        LoggerManager.getInstance().newLogger(context, loggerConfig)
                    } catch (e: IllegalStateException) {
                        LoggerManager.getInstance().getLogger(launchingStabilityInfoRef.appKey)
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }
                } catch (e: Exception) {
                    // Any other failure while building the configuration or the logger leaves
                    // loggerInstance null.
                    e.printStackTrace()
                    BaseLogger.w(TAG, "Failed to initialize GamebaseInternalReport logger : ${e.message}")
                }
            }

            // The logger is assigned before the state becomes INITIALIZED. A report that sees
            // INITIALIZED therefore also sees the logger, or sees the null that means logging is
            // off.
            logger = loggerInstance

            initStatus.set(InitStatus.INITIALIZED)
            // Queued only after the logger and the state are in place.
            TaskRunner.execute(InternalReportTask(this))

            // The preference write failure is reported only now, after the logger and the state
            // are set, so reportWrongUsage does not run while the state is still
            // ASYNC_INITIALIZING.
            if (null != preferenceException) {
                try {
                    reportWrongUsage(
                        "GamebaseInternalReport.init",
                        "PreferencesUtil.sInstance == null",
                        GamebaseError.newError("com.pridalio.android.gamebase.GamebaseInternalReport", 6049, preferenceException)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    BaseLogger.w(TAG, "Exception occurred : ${e.message}")
                }
            }
        }
    }

    /**
     * Get appKeyVersion of GamebaseInternalReporter.
     *
     * @return appKeyVersion
     */
    val appKeyVersion : Long
    get() = launchingStabilityInfo?.appKeyVersion ?: 0L

    /**
     * Get isUseFlagSpecificUser of GamebaseInternalReporter.
     *
     * @return isUseFlagSpecificUser
     */
    val isUseFlagSpecificUser : Boolean
    get() = launchingStabilityInfo?.isUseFlagSpecificUser ?: false

    /**
     * GB 로그 전송 방법.
     *
     * 로그 전송시 launchingStabilityInfo 값에 따라 로그 레벨, 로그 전송 여부를 제어한다.
     * 초기화가 진행 중이면 최대 5초까지 기다린 뒤 전송한다.
     *
     * @param logLevel      로그 레벨
     * @param category      로그 발생 영역
     * @param stabilityCode 로그 식별자
     * @param customFields  사용자 참고 정보
     */
    fun report(logLevel: LogLevel, category: String, stabilityCode: String, customFields: Map<String, Any>) {
        /**
         * 로그 남기기 필수 조건을 체크 한다
         * 1. 기본적으로 로그 인스턴스가 초기화 되어 있어야 한다
         * 2. initStatus 의 상태값은 INTIALIZED 임이 보장되어야 한다
         * 3. 원격으로 로그 사용 제어가 되는 상태임이 보장되어야 한다 (launchingStabilityInfo?.isUseFlag || launchingStabilityInfo?.isUseFlagSpecificUser 임이 보장되어야 함)
         * 4. 지원되는 로그 레벨이보장되어야 한다 (launchingStabilityInfo?.logLevel 에 설정되어 있어야 한다)
         */
        fun isRemoteReportAllowed(
            initStatus: InitStatus,
            stabilityRecord: LaunchingStability?,
            level: LogLevel
        ) : Boolean {
            // The checks run in order and the first failing one drops the entry. Not initialized,
            // no record, both use flags off, or a level below the threshold each return false.
            return when {
                initStatus != InitStatus.INITIALIZED -> false
                stabilityRecord == null -> false
                !stabilityRecord.isUseFlag && !stabilityRecord.isUseFlagSpecificUser -> false
                // The record's logLevel must be the exact name of a LogLevel constant, because
                // valueOf throws otherwise. A level whose priority() is lower than the configured
                // level's priority() is not sent.
                level.priority() < LogLevel.valueOf(stabilityRecord.logLevel).priority() -> false
                else -> true
            }
        }

        fun launchingInfoUpdatePending(
            initStatus: InitStatus,
            elapsedWaitTime : Long,
            waitTimeout : Long,
        ) : Boolean {
            // Returns true only while the state is ASYNC_INITIALIZING and the shared counter is
            // under the timeout. NOT_INITIALIZED and INITIALIZED both send at once.
            return when {
                initStatus != InitStatus.ASYNC_INITIALIZING -> false
                elapsedWaitTime < waitTimeout -> true
                else -> false
            }
        }

        // The state and the record are read when this runs, not when report() was called. After a
        // wait, the entry is judged against the values that initialization produced.
        fun report() {
            logger?.let {
                if (isRemoteReportAllowed(initStatus.get(), launchingStabilityInfo, logLevel)) {
                    // Only the five listed levels are forwarded. Any other LogLevel value passes
                    // the gate but is silently skipped.
                    when (logLevel) {
                        LogLevel.DEBUG -> it.debug(category, stabilityCode, customFields)
                        LogLevel.INFO -> it.info(category, stabilityCode, customFields)
                        LogLevel.WARN -> it.warn(category, stabilityCode, customFields)
                        LogLevel.ERROR -> it.error(category, stabilityCode, customFields)
                        LogLevel.FATAL -> it.fatal(category, stabilityCode, customFields)
                        else -> {}
                    }
                }
            }
        }

        // When no wait is needed, the entry is checked and sent on the caller's thread. Otherwise
        // report() returns before anything is sent.
        if (launchingInfoUpdatePending(initStatus.get(), elapsedWaitTime, 5000)) {
            CoroutineLauncher.scope.launchNamed("GamebaseInternalReport.report") {
                val checkInterval = 200L
                val waitTimeout = 5000L

                while (true) {
                    delay(checkInterval)
                    // elapsedWaitTime is an instance field that is never reset, so waiting time
                    // adds up across all report() calls. After 5000 ms in total, later calls
                    // during initialization report immediately instead of waiting.
                    elapsedWaitTime += checkInterval

                    val currInitStatus = initStatus.get()

                    // A report that arrives during initialization is retried every 200 ms. It
                    // stops waiting once initialization leaves ASYNC_INITIALIZING or the shared
                    // counter reaches 5000 ms, then sends once, or is dropped by
                    // isRemoteReportAllowed if the state still isn't INITIALIZED.
                    if ((currInitStatus == InitStatus.ASYNC_INITIALIZING) && (elapsedWaitTime < waitTimeout)) {
                        continue
                    }

                    // Runs exactly once per waiting call, after the state changes or the shared
                    // budget runs out.
                    report()
                    break
                }
            }
        } else {
            report()
        }
    }

    /**
     * Called from onGamebaseCoreDataInitialize only once the failure counter reaches the
     * threshold.
     */
    fun reportInitFailedMultipleTimes(configuration: GamebaseConfiguration, gamebaseException: GamebaseException?) {
        // The configuration field and the exception fields are merged with Map plus, so an
        // exception key with the same name would win.
        val contents = reportFields(
            "GBConfiguration" to configuration
        ) + gbExceptionFields(gamebaseException)

        reportIndexWithLogLevel(LogLevel.WARN)(this)(contents)("Init")(null)("FAILED_MULTIPLE_TIMES")
    }

    override fun onPushInitResult(
        initSettings: GamebaseToastPushInitSettings?,
        pushConfiguration: PushConfiguration?,
        notificationOptions: GamebaseNotificationOptions?,
        gamebaseException: GamebaseException?
    ) {
        // Only forwards the push result, so every push registration outcome is reported.
        reportPushRegister(initSettings, pushConfiguration, notificationOptions, gamebaseException)
    }

    /**
     * Push Token 정보 등록에 따른 로그를 전송한다
     */
    private fun reportPushRegister(initSettings: GamebaseToastPushInitSettings?,
                  pushConfiguration: PushConfiguration?,
                  notificationOptions: GamebaseNotificationOptions?,
                  gamebaseException: GamebaseException?) {

        // initSettings may be null, in which case the app key and push type entries are passed as
        // null values.
        val messageInfoMap = reportFields(
            "GBTCPushAppKey" to initSettings?.appKey,
            "GBPushType" to initSettings?.pushType,
            "GBPushConfiguration" to pushConfiguration
        )

        // Notification options are added only when present, so the key is absent rather than null.
        if (null != notificationOptions) {
            messageInfoMap += reportFields(
                "GBNotificationOptions" to notificationOptions
            )
        }

        reportIndexWithException(gamebaseException)(this)(messageInfoMap)("Push")(null)("REGISTER")
    }

    fun reportOpenWebView(url : String?, webViewConfiguration: GamebaseWebViewConfiguration?, gamebaseException: GamebaseException?) {
        // A null url becomes the string "null" through toString() on a nullable receiver.
        val messageInfoMap = reportFields(
            "GBURL" to url.toString()
        )

        if (null != webViewConfiguration) {
            messageInfoMap += reportFields(
                "GBWebViewConfiguration" to webViewConfiguration
            )
        }
        reportIndexWithException(gamebaseException)(this)(messageInfoMap)("WebView")(null)("OPEN")
    }

    /**
     * Both the exception and the payload default to null. The init thread calls this with only a
     * function name, an error text and an exception.
     */
    fun reportWrongUsage(funcName : String?, errLog: String?, gamebaseException: GamebaseException? = null, wrongUsagePayload : JSONObject? = null) {
        val messageInfoMap = reportFields(
            "GBFunctionName" to funcName.toString(),
            "GBErrorLog" to errLog.toString()
        )

        // The payload key is added only when a payload is given.
        if (null != wrongUsagePayload) {
            messageInfoMap += reportFields(
                "GBWrongUsagePayload" to wrongUsagePayload
            )
        }

        reportIndex(gamebaseException)(LogLevel.ERROR)(stabilityCodeFunc)(this)(messageInfoMap)("Common")(null)("WRONG_USAGE")
    }

    fun reportAddMappingForciblyWithCredential(forcingMappingKey: String?, credential: Map<String, Any>, gamebaseException: GamebaseException?) {

        // Both forcible-mapping variants turn a null forcingMappingKey into "null", and use
        // "AddMapping" with "MAPPING_FORCIBLY", while the plain variants use "MAPPING".
        reportMappingForciblyWithCredential(gamebaseException)(forcingMappingKey.toString())(credential)("GBMappingIDP")(this)("AddMapping")("MAPPING_FORCIBLY")
    }

    fun reportAddMappingWithCredential(credential: Map<String, Any>, gamebaseException: GamebaseException?) {

        reportAuthWithCredential(gamebaseException)(credential)("GBMappingIDP")(this)("AddMapping")("MAPPING")
    }

    fun reportAddMappingForcibly(forcingMappingKey: String?, mappingProvider: String?, additionalInfo: Map<String, Any>?, gamebaseException: GamebaseException?) {

        reportMappingForciblyWithProviderName(gamebaseException)(forcingMappingKey.toString())(mappingProvider.toString())(additionalInfo)("GBMappingIDP")(this)("AddMapping")("MAPPING_FORCIBLY")
    }

    fun reportAddMapping(mappingProvider: String?, additionalInfo: Map<String, Any>?, gamebaseException: GamebaseException?) {

        // The provider name is converted with toString(), so a null provider is reported as
        // "null". additionalInfo may still be null here.
        reportAuthWithProviderName(gamebaseException)(mappingProvider.toString())(additionalInfo)("GBMappingIDP")(this)("AddMapping")("MAPPING")
    }

    fun reportLastProviderLogin(authProvider: String?, thirdIdPCode: String?, gamebaseException: GamebaseException?) {
        // Stays empty when thirdIdPCode is null, so the report then carries no third-party code
        // key.
        val additionalInfoMap = HashMap<String, Any>()
        if (null != thirdIdPCode) {
            additionalInfoMap += reportFields(
                GamebaseInternalReport.OPTIONAL_KEY_THIRD_IDP_CODE to thirdIdPCode
            )
        }

        reportAuthWithProviderName(gamebaseException)(authProvider.toString())(additionalInfoMap)("GBLoginIDP")(this)("Login")("LAST_PROVIDER_LOGIN")
    }

    fun reportLoginWithCredential(credential: Map<String, Any>, gamebaseException: GamebaseException?) {
        reportAuthWithCredential(gamebaseException)(credential)("GBLoginIDP")(this)("Login")("LOGIN")
    }

    fun reportLogin(authProvider: String?, additionalInfo: Map<String, Any>?, gamebaseException: GamebaseException?) {
        reportAuthWithProviderName(gamebaseException)(authProvider.toString())(additionalInfo)("GBLoginIDP")(this)("Login")("LOGIN")
    }

    fun reportTransferAccount(accountId: String?, authToken: AuthToken?, gamebaseException: GamebaseException?) {
        // The account id is always present, as "null" when missing. The auth token key is added
        // only when a token exists.
        val messageInfoMap = reportFields("GBAccountId" to accountId.toString())

        if (null != authToken) {
            messageInfoMap += reportFields("GBAuthToken" to authToken)
        }

        reportTransfer(gamebaseException)(this)(messageInfoMap)("TRANSFER_ACCOUNT")
    }

    fun reportIssueTransfer(
        transferAccountInfo: TransferAccountInfo?,
        gamebaseException: GamebaseException?
    ) {

        // The transfer info may be null. Issue, query, renew and account transfer all go through
        // reportTransfer with different codes.
        val messageInfoMap = reportFields("GBTransferAccountInfo" to transferAccountInfo)
        reportTransfer(gamebaseException)(this)(messageInfoMap)("ISSUE_TRANSFER")
    }

    fun reportQueryTransfer(
        transferAccountInfo: TransferAccountInfo?,
        gamebaseException: GamebaseException?
    ) {

        val messageInfoMap = reportFields("GBTransferAccountInfo" to transferAccountInfo)
        reportTransfer(gamebaseException)(this)(messageInfoMap)("QUERY_TRANSFER")
    }

    override fun onPurchase(
        iapAppKey: String?,
        storeCode: String?,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        purchasableReceipt: PurchasableReceipt?,
        taaUserLevel: Int?,
        gamebaseException: GamebaseException?
    ) {
        // storeCode is received but not passed on, so it never appears in purchase reports.
        reportPurchase(iapAppKey, itemSeq, gamebaseProductId, payload, purchasableReceipt, taaUserLevel, gamebaseException)
    }

    private fun reportPurchase(
        iapAppKey: String?,
        itemSeq: Long?,
        gamebaseProductId: String?,
        payload: String?,
        purchasableReceipt: PurchasableReceipt?,
        taaUserLevel: Int?,
        gamebaseException: GamebaseException?
    ) {

        // Only the IAP app key is always present, as "null" when missing. Item, product id and
        // payload keys appear only when non-null.
        val messageInfoMap = reportFields("GBTCIapAppKey" to iapAppKey.toString())

        if (null != itemSeq) {
            messageInfoMap += reportFields("GBItemSeq" to itemSeq.toString())
        }

        if (null != gamebaseProductId) {
            messageInfoMap += reportFields("GBGamebaseProductId" to gamebaseProductId)
        }

        if (null != payload) {
            messageInfoMap += reportFields("GBPurchasePayload" to payload)
        }

        // Payment seq and TAA user level are added only when the configured logLevel's priority()
        // is at or below DEBUG's. Without a record, these keys are never added.
        if ((launchingStabilityInfo != null) &&
            (LogLevel.valueOf(launchingStabilityInfo!!.logLevel).priority() <= LogLevel.DEBUG.priority())) {
            if (null != purchasableReceipt) {
                messageInfoMap += reportFields("GBPaymentSeq" to purchasableReceipt.paymentSeq)
            }
            // A null level is added as the string "null" whenever this branch runs.
            messageInfoMap += reportFields("GBTAAUserLevel" to taaUserLevel.toString())
        }

        reportPurchaseWithException(gamebaseException)(this)(messageInfoMap)("Purchase")(null)("PURCHASE")
    }

    private fun reportWrongChangedStoreCode(currentStoreCode: String?, newStoreCode: String?) {
        // Both store codes are converted with toString(), so a null code reads "null". The level
        // is fixed at ERROR, since no exception is involved.
        val messageInfoMap = reportFields("GBCurrentStoreCode" to currentStoreCode.toString(), "GBNewStoreCode" to newStoreCode.toString())

        reportPurchaseWithLogLevel(LogLevel.ERROR)(this)(messageInfoMap)("Purchase")(null)("WRONG_CHANGED_STORECODE")
    }

    override fun onResetUserLevel(message: String?) {
        // Every user level reset is reported at DEBUG, carrying the message as a string.
        reportResetUserLevel(message)
    }

    private fun reportResetUserLevel(message: String?) {
        val messageInfoMap = reportFields(
            GamebaseInternalReport.OPTIONAL_KEY_ADDITIONAL_MESSAGE to message.toString()
        )

        reportIndexWithLogLevel(LogLevel.DEBUG)(this)(messageInfoMap)("TAA")(null)("RESET_USER_LEVEL")
    }

    override fun onGameUserDataSet(taaUserLevel: Int?, gameUserData: GameUserData?, gamebaseException: GamebaseException?) {
        reportSetGameUserData(taaUserLevel, gameUserData, gamebaseException)
    }

    private fun reportSetGameUserData(taaUserLevel: Int?, gameUserData: GameUserData?, gamebaseException: GamebaseException?) {
        // The level key is always present, as "null" when missing. The game user data key is added
        // only when data exists.
        val messageInfoMap = reportFields(GamebaseInternalReport.OPTIONAL_KEY_TAA_USER_LEVEL to taaUserLevel.toString())

        if (gameUserData != null) {
            messageInfoMap += reportFields(GamebaseInternalReport.OPTIONAL_KEY_GAME_USER_DATA to gameUserData)
        }

        // The explicit DEBUG level is passed together with the exception, unlike the
        // exception-only chains used for login or push.
        reportIndexWithLogLevelAndException(gamebaseException)(LogLevel.DEBUG)(this)(messageInfoMap)("TAA")(null)("SET_GAME_USER_DATA")
    }

    override fun onLevelUpDataSet(taaUserLevel: Int?, levelUpData: LevelUpData?, gamebaseException: GamebaseException?) {
        reportTraceLevelUp(taaUserLevel, levelUpData, gamebaseException)
    }

    private fun reportTraceLevelUp(taaUserLevel: Int?, levelUpData: LevelUpData?, gamebaseException: GamebaseException?) {
        // The same key rules apply as for game user data, with level-up data added only when
        // non-null.
        val messageInfoMap = reportFields(GamebaseInternalReport.OPTIONAL_KEY_TAA_USER_LEVEL to taaUserLevel.toString())

        if (levelUpData != null) {
            messageInfoMap += reportFields(GamebaseInternalReport.OPTIONAL_KEY_LEVEL_UP_DATA to levelUpData)
        }

        reportIndexWithLogLevelAndException(gamebaseException)(LogLevel.DEBUG)(this)(messageInfoMap)("TAA")(null)("TRACE_LEVEL_UP")

    }

    override fun onPurchaseComplete(taaUserLevel: Int?, paymentSeq: String?, gamebaseException: GamebaseException?) {
        reportPurchaseComplete(taaUserLevel, paymentSeq, gamebaseException)
    }

    private fun reportPurchaseComplete(taaUserLevel: Int?, paymentSeq: String?, gamebaseException: GamebaseException?) {
        // paymentSeq is passed without toString(), so a null payment seq stays null, while a null
        // level becomes "null".
        val messageInfoMap = reportFields(
            GamebaseInternalReport.OPTIONAL_KEY_TAA_USER_LEVEL to taaUserLevel.toString(),
            GamebaseInternalReport.OPTIONAL_KEY_PAYMENT_SEQ to paymentSeq
        )

        reportIndexWithLogLevelAndException(gamebaseException)(LogLevel.DEBUG)(this)(messageInfoMap)("TAA")(null)("PURCHASE_COMPLETE")
    }

    override fun onAuthTokenUpdate(authToken: AuthToken, idPCode: String?, thirdIdPCode: String?) {
        // internal logger 의 user field 에 user id 값 설정
        authToken.userId?.let {
            logger?.setUserField(USER_FIELD_LAST_LOGGED_IN_USER_ID, it)
            PreferencesUtil.putEncryptedString(AUTH_LAST_LOGGED_IN_USER_ID, it)
        }
        // The provider comes from Gamebase.getLastLoggedInProvider(), not from the idPCode
        // argument. Nothing is stored when that returns null.
        Gamebase.getLastLoggedInProvider()?.let {
            logger?.setUserField(USER_FIELD_LAST_LOGGED_IN_IDPCODE, it)
            PreferencesUtil.putEncryptedString(AUTH_LAST_LOGGED_IN_IDPCODE, it)
        }
    }

    /**
     * Run by InternalReportTask once the logger exists: sets the user fields that the last login
     * stored, as onAuthTokenUpdate sets them.
     */
    internal fun restoreLastLoggedInUserFields() {
        try {
            // Each saved value is applied only when it is present and the logger exists. A
            // preference failure is logged and not rethrown.
            PreferencesUtil.getEncryptedString(AUTH_LAST_LOGGED_IN_USER_ID, null)?.let { logger?.setUserField(USER_FIELD_LAST_LOGGED_IN_USER_ID, it) }
            PreferencesUtil.getEncryptedString(AUTH_LAST_LOGGED_IN_IDPCODE, null)?.let { logger?.setUserField(USER_FIELD_LAST_LOGGED_IN_IDPCODE, it) }
        } catch (e: Exception) {
            BaseLogger.w(TAG, "Failed to restore the last logged in user fields : ${e.message}")
        }
    }

    fun reportLogout(gamebaseException: GamebaseException?) {
        // Logout, withdraw and the two temporary-withdrawal reports send no fields. Their chains
        // get a second name instead of null.
        reportIndexWithException(gamebaseException)(this)(emptyMap<String, Any>())("Auth")("Logout")("LOGOUT")
    }

    fun reportWithdraw(gamebaseException: GamebaseException?) {
        reportIndexWithException(gamebaseException)(this)(emptyMap<String, Any>())("Auth")("Withdraw")("WITHDRAW")
    }

    fun reportRequestTemporaryWithdrawal(gamebaseException: GamebaseException?) {
        reportIndexWithException(gamebaseException)(this)(emptyMap<String, Any>())("Auth")("TemporaryWithdrawalInfo")("REQUEST_TEMPORARY_WITHDRAWAL")
    }

    fun reportCancelTemporaryWithdrawal(gamebaseException: GamebaseException?) {
        reportIndexWithException(gamebaseException)(this)(emptyMap<String, Any>())("Auth")("TemporaryWithdrawalInfo")("CANCEL_TEMPORARY_WITHDRAWAL")
    }

    fun reportRenewTransfer(transferAccountRenewConfiguration: TransferAccountRenewConfiguration?,
                   transferAccountInfo: TransferAccountInfo?,
                   gamebaseException: GamebaseException?) {

        // The renew configuration is copied to JSON with "accountPassword" removed before it is
        // reported. A null configuration makes !! throw, and the catch reports an empty JSONObject
        // instead.
        val messageInfoMap = reportFields(
            "GBTransferAccountRenewConfiguration" to run {
                try {
                    val json = JSONObject(transferAccountRenewConfiguration!!.toJsonString())
                    json.remove("accountPassword")
                    json
                } catch (e: Exception) {
                    JSONObject()
                }
            },
            "GBTransferAccountInfo" to transferAccountInfo
        )

        reportTransfer(gamebaseException)(this)(messageInfoMap)("RENEW_TRANSFER")
    }

    override fun <T> onSystemInfoChanged(data: T) {
        // Only GamebaseSystemInfoWrongChangedStoreCode is reported. Any other payload type is
        // ignored.
        when (data) {
            is GamebaseSystemInfoWrongChangedStoreCode -> {
                reportWrongChangedStoreCode(data.currStoreCode, data.newStoreCode)
            }
        }
    }

    private fun reportObserverBannedMember(observerData: ObserverData) {
        val messageInfoMap = reportFields(
           "GBObserverData" to observerData
        )

        reportIndexWithLogLevel(LogLevel.INFO)(this)(messageInfoMap)("Event")(null)("OBSERVER_BANNED_MEMBER")
    }

    private fun reportObserverInvalidMember(observerData: ObserverData) {
        val messageInfoMap = reportFields(
            "GBObserverData" to observerData
        )

        reportIndexWithLogLevel(LogLevel.INFO)(this)(messageInfoMap)("Event")(null)("OBSERVER_INVALID_MEMBER")
    }

    private fun reportTransferKickout(serverPushData: ServerPushData) {
        val messageInfoMap = reportFields(
            "GBServerPushData" to serverPushData
        )

        reportIndexWithLogLevel(LogLevel.INFO)(this)(messageInfoMap)("Event")(null)("SERVERPUSH_TRANSFER_KICKOUT")
    }

    override fun <T> onCoreDataInitialized(data: T) {
        // Only GamebaseCoreDataInitializeResult payloads reach the failure counter. Anything else
        // is ignored.
        when (data) {
            is GamebaseCoreDataInitializeResult -> {
                onGamebaseCoreDataInitialize(data)
            }
        }
    }

    override fun onReceive(serverPushData: ServerPushData) {
        // Only server pushes of type "transferKickout" are reported.
        when(serverPushData.type) {
            "transferKickout" -> reportTransferKickout(serverPushData)
        }
    }

    override fun onObserverData(observerData: ObserverData) {
        // Only "heartbeat" data with code 7 or code 6 produces a report. Other codes and other
        // types send nothing.
        when(observerData.type) {
            "heartbeat" -> {
                val code = observerData.code
                if (7 == code) {
                    reportObserverBannedMember(observerData)
                }
                if (6 == code) {
                    reportObserverInvalidMember(observerData)
                }
            }
            else -> {
                // WHEN OTHERS NO LOGGING
            }
        }
    }

    override fun onTermsUpdate(termsSeq: Int, termsVersion: String, updateTermsPayload: JSONObject, gamebaseException: GamebaseException) {
        // The non-null exception is passed to a nullable parameter, so every terms update retry is
        // reported with its exception.
        reportUpdateTermsRetry(termsSeq, termsVersion, updateTermsPayload, gamebaseException)
    }

    private fun reportUpdateTermsRetry(termsSeq: Int, termsVersion: String, updateTermsPayload: JSONObject, gamebaseException: GamebaseException?) {
        val messageInfoMap = reportFields(
            "GBTermsSeq" to termsSeq,
            "GBTermsVersion" to termsVersion,
            "GBUpdateTermsPayload" to updateTermsPayload
        )
        reportIndexWithException(gamebaseException)(this)(messageInfoMap)("Terms")(null)("UPDATE_RETRY")
    }

    fun post(func : (GamebaseInternalReport) -> Unit) {
        // Same rule as in report(), but here it checks the local counter below, not the instance
        // field.
        fun launchingInfoUpdatePending(
            initStatus: InitStatus,
            elapsedWaitTime : Long,
            waitTimeout : Long,
        ) : Boolean {
            return when {
                initStatus != InitStatus.ASYNC_INITIALIZING -> false
                elapsedWaitTime < waitTimeout -> true
                else -> false
            }
        }

        CoroutineLauncher.scope.launchNamed("GamebaseInternalReport.post") {
            // The interval and timeout are shorter than report()'s 200 ms and 5000 ms. The counter
            // is local, so each post() waits its own full budget.
            val checkInterval = 150L
            val waitTimeout = 2000L
            var elapsedWaitTime = 0L

            while (true) {
                // This val shadows the field only inside the loop body. The check after the loop
                // reads the field again.
                val initStatus = initStatus.get()
                // The check comes before the delay, so a post() made after initialization runs
                // func without waiting.
                if (!launchingInfoUpdatePending(initStatus, elapsedWaitTime, waitTimeout)) {
                    break
                }

                delay(checkInterval)
                // With 150 ms steps, the loop exits once the counter reaches 2100, after 14
                // delays, if the state is still ASYNC_INITIALIZING.
                elapsedWaitTime += checkInterval
            }

            // func runs only when the state is INITIALIZED. After a timeout, or before init has
            // run, it is dropped without notice.
            if (initStatus.get() == InitStatus.INITIALIZED) {
                func(this@GamebaseInternalReport)
            }
        }
    }

    private fun onGamebaseCoreDataInitialize(result : GamebaseCoreDataInitializeResult) {
        // 초기화 실패 횟수가 initFailCount 에 도달했을 때만 보고 대상으로 판단
        fun isReportTarget() : Boolean {
            var targetable = false
            // The saved counter plus this failure. The first failure after a reset gives 1.
            var initFailedCount = PreferencesUtil.getEncryptedInt(INIT_FAILED_INITIALIZE_COUNT, 0) + 1
            // With initFailCount 3, failures one and two only store 1 and 2, and the third reports
            // and resets the counter to 0. An initFailCount of 0 or 1 reports every failure.
            launchingStabilityInfo?.let { info ->
                if (initFailedCount >= info.initFailCount) {
                    targetable = true
                    initFailedCount = 0
                }

                PreferencesUtil.putEncryptedInt(INIT_FAILED_INITIALIZE_COUNT, initFailedCount)
            } ?: let {
                PreferencesUtil.putEncryptedInt(INIT_FAILED_INITIALIZE_COUNT, 0)
                targetable = true
            }

            return targetable
        }

        // A successful initialization clears the counter, so only consecutive failures count
        // toward the threshold.
        if (Gamebase.isSuccess(result.gbException)) {
            PreferencesUtil.putEncryptedInt(INIT_FAILED_INITIALIZE_COUNT, 0)
        } else {
            if (isReportTarget()) {
                reportInitFailedMultipleTimes(result.configuration, result.gbException)
            }
        }
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // 런칭 정보 갱신 시 별도로 처리하지 않음
    }


    companion object {
        private const val TAG = "GamebaseInternalReport"

        /**
         * The name of the bundled stability file in the initial string-source pair, which loads
         * the default record in init.
         */
        private const val DEFAULT_FILE_NAME = "defaultstability.json"

        private const val OPTIONAL_KEY_THIRD_IDP_CODE = "GBLoginThirdIDPCode"

        private const val OPTIONAL_KEY_TAA_USER_LEVEL = "GBTAAUserLevel"
        private const val OPTIONAL_KEY_PAYMENT_SEQ = "GBPaymentSeq"
        private const val OPTIONAL_KEY_LEVEL_UP_DATA = "GBLevelUpData"
        private const val OPTIONAL_KEY_GAME_USER_DATA = "GBGameUserData"
        private const val OPTIONAL_KEY_ADDITIONAL_MESSAGE = "GBAdditionalMessage"

        /**
         * Names of the user fields set on the logger. The two names below are the preference keys
         * that keep the same values across restarts.
         */
        private const val USER_FIELD_LAST_LOGGED_IN_USER_ID = "GBLastLoggedInUserID"
        private const val USER_FIELD_LAST_LOGGED_IN_IDPCODE = "GBLastLoggedInIDP"
        private const val AUTH_LAST_LOGGED_IN_USER_ID = "auth_last_logged_in_user_id"
        private const val AUTH_LAST_LOGGED_IN_IDPCODE = "auth_last_logged_in_idp"

        /**
         * Read in init as the fallback zone when no zone is given. This class only reads it.
         */
        private const val INIT_LAST_USER_ZONE_TYPE = "init_last_user_zone_type"
        /**
         * Holds the last chosen stability record as JSON keyed by zone name.
         */
        private const val INTERNAL_REPORT_CONFIGURATION = "internal_report_configuration"
        /**
         * Counts consecutive failed initializations. It is reset on success and whenever a report
         * is sent.
         */
        private const val INIT_FAILED_INITIALIZE_COUNT = "init_failed_initialize_count"
    }

}
