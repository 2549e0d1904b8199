/*
 * Wraps the TOAST logger library. It builds the library's configuration either from manifest
 * metadata, in the async form that reports failures through a callback, or from a caller-supplied
 * LoggerConfiguration, and then forwards log entries, user fields and listeners to the library.
 * The forwarding methods first check that the library is initialized and otherwise only warn and
 * return, so one of the two initialize methods must run first. Caller listeners are wrapped in
 * private adapters that turn the library's entries, filters and exceptions into Gamebase types.
 */
package com.pridalio.android.gamebase.toastlogger

import android.content.Context
import com.pridalio.android.ServiceZone
import com.pridalio.android.crash.CrashDataAdapter
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.toastlogger.data.CrashListener
import com.pridalio.android.gamebase.toastlogger.data.LogEntry
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener
import com.pridalio.android.logger.LogLevel
import com.pridalio.android.logger.ToastLogger
import com.pridalio.android.logger.ToastLoggerConfiguration
import com.pridalio.android.logger.ToastLoggerListener
import com.pridalio.android.logger.filter.LogFilter
import java.util.Locale

object GamebaseToastLoggerImpl  : LaunchingInfoListener() {

    private const val TAG = "GamebaseToastLogger"
    private const val DOMAIN = "com.pridalio.android.gamebase.toastlogger.GamebaseToastLogger"
    /**
     * Error codes paired with DOMAIN. INVALID_PARAMETER is for an IllegalArgumentException from
     * initialize. EXTERNAL_LIBRARY_ERROR is for an IllegalStateException there and for send errors
     * reported to the logger listener.
     */
    private const val INVALID_PARAMETER = 3
    private const val EXTERNAL_LIBRARY_ERROR = 6048

    /**
     * Initialize for TOAST logger
     *
     * @param context The context
     * @param callback Called with null on success, otherwise with the error
     */
    fun initializeAsync(context: Context, callback:(e: GamebaseException?) -> Unit){
        val appKeyResult = ToastLoggerSettings.getAppKey(context)
        // Initialization needs both a successful lookup and a non-null key. Otherwise the lookup's
        // error value goes to the callback and nothing is configured.
        if(!Gamebase.isSuccess(appKeyResult.second) || appKeyResult.first == null){
            callback(appKeyResult.second)
            return
        }
        // Unlike the app key, these two reads fall back to defaults (crash reporter on, REAL
        // zone), so they never stop initialization.
        val enableCrashReporter = ToastLoggerSettings.isCrashReporterEnabled(context)
        val serviceZone = ToastLoggerSettings.getServiceZone(context)

        val toastLoggerConfiguration = ToastLoggerConfiguration
                .newBuilder()
                .setAppKey(appKeyResult.first!!)
                .setEnabledCrashReporter(enableCrashReporter) // The default crash reporter is set to on.
                .setServiceZone(serviceZone)
                .build()
        // Only these two exception types are mapped to errors. Each catch reports once and
        // returns, so the null callback below is reached only when initialize did not throw.
        try {
            ToastLogger.initialize(toastLoggerConfiguration)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Logger.w(TAG, e.message)
            callback(GamebaseError.newError(DOMAIN, INVALID_PARAMETER, e))
            return
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Logger.w(TAG, e.message)
            callback(GamebaseError.newError(DOMAIN, EXTERNAL_LIBRARY_ERROR, e))
            return
        }
        callback(null)
    }

    /**
     * Initialize for TOAST logger
     *
     * @param context The context
     * @param loggerConfiguration The configuration for TOAST logger
     */
    fun initialize(context: Context, loggerConfiguration: LoggerConfiguration) {
        val debugMessage = String.format("initialize(%s)", loggerConfiguration.toString())
        Logger.d(TAG, debugMessage)

        // Uppercasing with the root locale makes the builder's default "real" and any casing
        // resolve the same way regardless of device locale; REAL is passed as the default zone.
        val serviceZone = ServiceZone.toServiceZone(loggerConfiguration.zoneType.uppercase(Locale.ROOT), ServiceZone.REAL)
        val config = ToastLoggerConfiguration
                .newBuilder()
                .setAppKey(loggerConfiguration.appKey)
                .setEnabledCrashReporter(loggerConfiguration.enableCrashReporter)
                .setServiceZone(serviceZone)
                .build()
        // Unlike initializeAsync, exceptions from initialize are not caught here and reach the
        // caller.
        ToastLogger.initialize(config)
    }

    /**
     * Send logs to TOAST log center
     *
     * @param toastLogLevel The log level
     * @param message The log message
     * @param userFields The user fields of the log
     */
    fun log(
            toastLogLevel: LogLevel,
            message: String,
            userFields: Map<String, String>
    ) {
        // Calls made before initialization are dropped with a warning, not queued.
        if (!ToastLogger.isInitialized()) {
            Logger.w(TAG, "TOAST logger is not initialized.")
            return
        }

        // The library's LogEntry is fully qualified because the imported Gamebase LogEntry shares
        // its simple name.
        val toastLoggerLogEntry = com.pridalio.android.logger.LogEntry
                .newBuilder()
                .setLogLevel(toastLogLevel)
                .setLogMessage(message)
                .setUserFields(userFields)
                .build()
        ToastLogger.log(toastLoggerLogEntry)
    }

    /**
     * User fields can directly set information of a user
     * (the same field name is overwritten by the last value).
     *
     * @param field The field name
     * @param value The field value
     */
    fun setUserField(field: String, value: Any) {
        if (!ToastLogger.isInitialized()) {
            Logger.w(TAG, "TOAST logger is not initialized.")
            return
        }

        val debugMessage = String.format("setUserField(%s, %s)", field, value.toString())
        Logger.d(TAG, debugMessage)

        ToastLogger.setUserField(field, value)
    }

    /**
     * The listener function called when defining log information
     *
     * @param listener The listener for specific loggers
     */
    fun setLoggerListener(listener: LoggerListener) {
        if (!ToastLogger.isInitialized()) {
            Logger.w(TAG, "TOAST logger is not initialized.")
            return
        }

        Logger.d(TAG, "setLoggerListener()")

        // The wrapper lets the library call the Gamebase listener with converted entry, filter and
        // error types.
        val adapter: ToastLoggerListener = LoggerListenerAdapter(listener)
        ToastLogger.setLoggerListener(adapter)
    }

    /**
     * The adapter class for user fields
     *
     * @param adapter The crash listener
     */
    fun setCrashListener(adapter: CrashListener) {
        if (!ToastLogger.isInitialized()) {
            Logger.w(TAG, "TOAST logger is not initialized.")
            return
        }

        Logger.d(TAG, "setCrashListener()")

        ToastLogger.setCrashDataAdapter(CrashListenerAdapter(adapter))
    }

    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        // Launching info changes do not affect the logger.
    }

    /**
     * The listener's userFields property is read on every getUserFields call, not captured once at
     * registration.
     */
    private class CrashListenerAdapter(private val mListener: CrashListener) : CrashDataAdapter {
        override fun getUserFields(): Map<String, Any> {
            return mListener.userFields
        }
    }

    /**
     * Each library callback builds a fresh Gamebase LogEntry from the library's entry before
     * calling the listener.
     */
    private class LoggerListenerAdapter(private val mListener: LoggerListener) : ToastLoggerListener {
        override fun onError(toastLogEntry: com.pridalio.android.logger.LogEntry, e: Exception) {
            val gamebaseLogEntry = LogEntry(toastLogEntry)
            // Send errors are wrapped under DOMAIN with the same code initializeAsync uses for an
            // IllegalStateException.
            val error = GamebaseError.newError(DOMAIN, EXTERNAL_LIBRARY_ERROR, e)
            mListener.onError(gamebaseLogEntry, error)
        }

        override fun onFilter(toastLogEntry: com.pridalio.android.logger.LogEntry, toastLogFilter: LogFilter) {
            val gamebaseLogEntry = LogEntry(toastLogEntry)
            // Only the filter's name is carried into the Gamebase LogFilter.
            val gamebaseLogFilter = com.pridalio.android.gamebase.toastlogger.data.LogFilter(toastLogFilter.name)
            mListener.onFilter(gamebaseLogEntry, gamebaseLogFilter)
        }

        override fun onSave(toastLogEntry: com.pridalio.android.logger.LogEntry) {
            mListener.onSave(LogEntry(toastLogEntry))
        }

        override fun onSuccess(toastLogEntry: com.pridalio.android.logger.LogEntry) {
            mListener.onSuccess(LogEntry(toastLogEntry))
        }
    }
}
