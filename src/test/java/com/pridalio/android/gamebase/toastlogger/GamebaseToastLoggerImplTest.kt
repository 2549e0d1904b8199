/*
 * Exercises the game logger facade under Robolectric. Logging is dropped until initialisation.
 * Initialisation then reads the app key from the application's manifest meta-data. After that, log
 * calls reach both the shared ToastLogger sink and a registered listener. The initialize helper
 * returns whatever its callback set, so the first test's assertion needs initializeAsync to call
 * back before it returns. The crash check installs a crash listener, then lets an exception go
 * uncaught on a worker thread; the result should be a CRASH record carrying that listener's user
 * fields.
 */
package com.pridalio.android.gamebase.toastlogger

import android.os.Bundle
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.toastlogger.data.CrashListener
import com.pridalio.android.gamebase.toastlogger.data.LogEntry
import com.pridalio.android.gamebase.toastlogger.data.LogFilter
import com.pridalio.android.gamebase.toastlogger.data.LoggerListener
import com.pridalio.android.logger.LogLevel
import com.pridalio.android.logger.ToastLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GamebaseToastLoggerImplTest {
    private val context = RuntimeEnvironment.getApplication()

    /** What the listener heard, as "outcome:message". */
    private class Heard : LoggerListener {
        // Each hear call appends to both lists, so outcomes[i] always describes entries[i], and
        // tests can check the call order and one entry's fields together.
        val outcomes = mutableListOf<String>()
        val entries = mutableListOf<LogEntry>()
        private fun hear(outcome: String, entry: LogEntry) {
            outcomes += "$outcome:${entry.logMessage}"
            entries += entry
        }
        override fun onSave(logEntry: LogEntry) = hear("save", logEntry)
        override fun onSuccess(logEntry: LogEntry) = hear("success", logEntry)
        override fun onFilter(logEntry: LogEntry, logFilter: LogFilter) = hear("filter", logEntry)
        override fun onError(logEntry: LogEntry, gamebaseException: GamebaseException) = hear("error", logEntry)
    }

    private fun initialize(): Pair<Boolean, GamebaseException?> {
        // It starts as false to null, so a callback that never fires shows as called == false. The
        // callback replaces it with true and its error, which is null on success.
        var result: Pair<Boolean, GamebaseException?> = false to null
        GamebaseToastLoggerImpl.initializeAsync(context) { result = true to it }
        return result
    }

    // Only this test initialises the game logger, so it starts uninitialised whatever the order.
    @Test
    fun logBeforeInitialisationOnlyWarnsThenMetaDataInitialisesAndLogsReachTheListener() {
        // The test compares the sink's size before and after the early log rather than expecting
        // zero, so records already in the sink don't matter.
        val sent = ToastLogger.getSink().records.size
        GamebaseToastLoggerImpl.log(LogLevel.INFO, "too early", mapOf())
        assertEquals(sent, ToastLogger.getSink().records.size)

        // The app key is written into the application's meta-data through the shadow package
        // manager, before initialising, because initialisation reads it from there. The other test
        // runs without it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("gamebase_toast_logger_app_key", "game-log-app-key") }
        assertEquals(true to null, initialize())

        val heard = Heard()
        GamebaseToastLoggerImpl.setLoggerListener(heard)
        GamebaseToastLoggerImpl.setUserField("GameUserLevel", "7")
        GamebaseToastLoggerImpl.log(LogLevel.WARN, "boss beaten", mapOf("stage" to "3"))
        GamebaseToastLoggerImpl.log(LogLevel.NONE, "no level", mapOf())

        // The WARN entry is saved and then succeeds. The NONE entry is filtered, so it reaches
        // only onFilter and is never saved.
        assertEquals(listOf("save:boss beaten", "success:boss beaten", "filter:no level"), heard.outcomes)
        // Index 1 is the success callback's entry. Its user fields hold both the per-log map
        // ("stage") and the field set earlier with setUserField.
        val entry = heard.entries[1]
        assertEquals("WARN", entry.logLevel.name)
        assertEquals("3", entry.getUserField("stage"))
        assertEquals("7", entry.getUserField("GameUserLevel"))
        assertEquals("game-log-app-key", ToastLogger.getSink().records.last().appKey)

        GamebaseToastLoggerImpl.setCrashListener(object : CrashListener {
            override val userFields = mapOf<String, Any>("GameScene" to "boss room")
        })
        // join returns only after the thread has died, so the uncaught exception has been handled
        // and its record is the sink's last one before the checks read it.
        thread { throw IllegalStateException("game crashed") }.join()
        val crash = ToastLogger.getSink().records.last()
        assertEquals("CRASH", crash.logType)
        assertEquals("boss room", crash.userFields["GameScene"])
    }

    @Test
    fun withoutTheMetaDataKeyTheCallbackGetsTheError() {
        // This test sets no meta-data, yet the callback must still be called, with error code 3.
        val (called, error) = initialize()
        assertTrue(called)
        assertEquals(3, error!!.code)
    }
}
