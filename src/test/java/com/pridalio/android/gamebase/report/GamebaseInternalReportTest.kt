/*
 * Tests that the internal report turns SDK failures into logger records: a refused login, an init
 * that keeps failing, web view errors, and filtering by level and use flag. Most tests start the
 * SDK, wait for the report's logger with ready, note how many records the default app key's logger
 * already holds, then cause the failure and read only the records after that mark. Records are
 * read from LoggerManager's logger for an app key through its sink, so every check is against what
 * the logger actually received. The mark keeps records left by earlier tests on the same key out
 * of the assertions.
 */
package com.pridalio.android.gamebase.report

import android.app.Activity
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseInternalReport
import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.configuration
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.GamebaseVersion
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.launching.data.LaunchingStability
import com.pridalio.android.logger.LogEntry
import com.pridalio.android.logger.LogLevel
import com.pridalio.android.logger.LoggerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamebaseInternalReportTest {
    /** Waits until the report has its logger (post runs its block only once the report is initialized). */
    private fun ready(report: GamebaseInternalReport): GamebaseInternalReport {
        var initialized = false
        report.post { initialized = true }
        // idleUntil keeps the looper turning until the posted block has flipped the flag, so the
        // report comes back only once its logger exists.
        idleUntil { initialized }
        return report
    }

    /** The records the logger of this app key has sent since the mark. */
    private fun records(appKey: String = DEFAULT_APP_KEY, since: Int = 0): List<LogEntry> =
        LoggerManager.getInstance().getLogger(appKey)!!.sink.records.drop(since)

    /**
     * start() returns a pair whose first element is the game's activity; the core's report is made
     * ready before any test triggers a failure.
     */
    private fun startReady(): Activity = start().first.also { ready(GamebaseCore.getInstance().internalReport!!) }

    @Test
    fun aFailedLoginReachesTheLoggerWithTheFixedAndTheExceptionFields() {
        startReady()
        // Records already sent on the default key, for example by earlier starts, are skipped by
        // passing this count as since.
        val mark = records().size
        val (_, error) = await<AuthToken> {
            // The test expects this login to fail; the record checked below carries its error code
            // 401.
            GamebaseCore.getInstance().loginWithCredential(mapOf("provider_name" to "google", "access_token" to "refused"), it)
        }

        // single fails if the failure was reported zero times or more than once after the mark.
        val record = records(since = mark).single { it.logMessage == "GB_AUTH_LOGIN_FAILED" }
        assertEquals(LogLevel.ERROR, record.logLevel)
        assertEquals("Auth", record.logType)
        assertEquals(DEFAULT_APP_KEY, record.appKey)
        val fields = record.userFields
        // fixed fields
        assertEquals("AOS", fields["GBPlatform"])
        assertEquals(GamebaseVersion.SDK_VERSION, fields["GBNativeSDKVersion"])
        assertEquals(RuntimeEnvironment.getApplication().packageName, fields["GBGameID"])
        // stability fields
        assertEquals("GB_AUTH_LOGIN_FAILED", fields["GBStabilityCode"])
        assertEquals("test-app", fields["GBProjectAppID"])
        assertEquals("REAL", fields["GBLaunchingZone"])
        assertEquals("Login", fields["GBSubCategory1"])
        // the exception's fields
        assertEquals("401", fields["GBErrorCode"])
        // The record's domain and exception text are compared with the callback's own error, which
        // ties the record to this failed login.
        assertEquals(error!!.domain, fields["GBErrorDomain"])
        assertEquals(error.toString(), fields["txtGBException"])
    }

    @Test
    fun aLevelUnderTheConfiguredOneIsDroppedAndUseFlagOffDropsEverything() {
        val context = RuntimeEnvironment.getApplication()
        // No start() runs in this test, so preferences are initialized here before the report is
        // built.
        PreferencesUtil.initialize(context)
        // A report built straight from a LaunchingStability with its own app key writes to a
        // separate logger, report-warn, so nothing from the default key mixes in; its level is
        // WARN.
        val warn = ready(GamebaseInternalReport(context, LaunchingStability("report-warn", 1, true, false, "WARN", 3), "real"))
        warn.reportLogout(null) // INFO
        warn.reportWrongUsage("f", "wrong") // ERROR
        // Only the ERROR report passes the WARN level; the INFO logout is dropped.
        assertEquals(listOf("GB_COMMON_WRONG_USAGE"), records("report-warn").map { it.logMessage })

        // Same build with the third argument false and level DEBUG, which would let every level
        // through, so an empty result comes from the use flag alone.
        val off = ready(GamebaseInternalReport(context, LaunchingStability("report-off", 1, false, false, "DEBUG", 3), "real"))
        off.reportWrongUsage("f", "wrong")
        assertTrue(records("report-off").isEmpty())
    }

    @Test
    fun anInitFailureIsReportedOnlyWhenTheStoredCountReachesInitFailCount() {
        startReady()
        val mark = records().size
        // Each of the three attempts records the failure reports seen so far since the mark, so
        // the sizes are cumulative.
        val reported = (1..3).map {
            // A fresh activity for each initialize attempt.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // NO_SERVER_URL makes every initialize fail, which the next line checks.
            val (_, error) = await<LaunchingInfo> { GamebaseCore.getInstance().initialize(activity, configuration(NO_SERVER_URL), it) }
            assertTrue(error != null)
            records(since = mark).filter { it.logMessage == "GB_INIT_FAILED_MULTIPLE_TIMES" }
        }
        // defaultstability.json's initFailCount is 3
        assertEquals(listOf(0, 0, 1), reported.map { it.size })
        assertEquals(LogLevel.WARN, reported[2].single().logLevel)
        // The multiple-failure report carries the configuration used for the failed initialize.
        assertTrue(reported[2].single().userFields.containsKey("txtGBConfiguration"))
    }

    @Test
    fun webViewReportsReachTheLoggerFromJava() {
        val activity = startReady()
        val mark = records().size
        var closeError: Int? = null
        // A URL with a space is invalid; the close callback is checked right after the call
        // without waiting, so it answers with 7001 synchronously.
        Gamebase.WebView.showWebView(activity, "https://bad url", null, { closeError = it?.code }, null, null)
        assertEquals(7001, closeError)
        val invalidUrl = records(since = mark).single { it.logMessage == "GB_WEBVIEW_OPEN_FAILED" }
        assertEquals(LogLevel.ERROR, invalidUrl.logLevel)
        // The refused URL is kept as given in the GBURL field.
        assertEquals("https://bad url", invalidUrl.userFields["GBURL"])

        // A second browser-style web view while one is open is a wrong usage, reported from Java.
        Gamebase.WebView.showWebView(activity, "https://a.example.test/")
        Gamebase.WebView.showWebView(activity, "https://b.example.test/")
        // Both screens give their result back, as the game's onActivityResult does, so no web view stays open.
        repeat(2) { Gamebase.onActivityResult(38290, Activity.RESULT_OK, null) }
        // last takes the newest wrong-usage record after the mark, the one from the second
        // showWebView.
        val wrongUsage = records(since = mark).last { it.logMessage == "GB_COMMON_WRONG_USAGE" }
        assertEquals(LogLevel.ERROR, wrongUsage.logLevel)
        assertEquals("GamebaseWebView.showWebView", wrongUsage.userFields["GBFunctionName"])
        // The wrong-usage payload holds the second, refused URL.
        assertTrue(wrongUsage.userFields["txtGBWrongUsagePayload"].toString().contains("b.example.test"))
    }

    companion object {
        /** res/raw/defaultstability.json's app key. */
        private const val DEFAULT_APP_KEY = "internal-report-app-key"
        /** Nothing listens on port 1. */
        private const val NO_SERVER_URL = "ws://localhost:1"
    }
}
