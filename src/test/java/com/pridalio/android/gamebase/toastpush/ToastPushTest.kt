package com.pridalio.android.gamebase.toastpush

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.configuration
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.logOut
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.logger.LoggerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Push through the start: the pushable is the FCM stand-in, the listener the internal report. */
@RunWith(RobolectricTestRunner::class)
class ToastPushTest {
    /**
     * Read fresh on each access because a test may reinitialise the core; the !! fails the test if
     * the core has no toastPush.
     */
    private val push get() = GamebaseCore.getInstance().toastPush!!

    /** The records the internal report has sent under the category Push. */
    private fun pushRecords() = LoggerManager.getInstance().getLogger("internal-report-app-key")!!.sink.records.filter { it.logType == "Push" }

    private fun register(activity: Activity, configuration: PushConfiguration, options: GamebaseNotificationOptions?): GamebaseException? {
        // Wrapping the error in Result tells "callback not called yet" (null) apart from "called
        // with a null error" (a success holding null).
        var result: Result<GamebaseException?>? = null
        push.registerPush2(activity, configuration, options) { result = Result.success(it) }
        idleUntil { result != null }
        return result!!.getOrNull()
    }

    @Test
    fun aRegistrationIsGivenBackByTheQueriesAndReported() {
        val (activity, _) = start()
        val userId = login("idp-push").userId
        val configuration = PushConfiguration(pushEnabled = true, adAgreement = true, adAgreementNight = false)
        val options = GamebaseNotificationOptions(foregroundEnabled = true, badgeEnabled = false, soundEnabled = true)
        // The count is taken first so that the later wait looks for a new record, not just any
        // record.
        val reported = pushRecords().size

        assertEquals(null, register(activity, configuration, options))

        // await gives back a value and error pair. The queried agreement must equal the registered
        // configuration, with no error.
        assertEquals(Pair(configuration, null), await<PushConfiguration> { push.queryPush2(activity, it) })
        val (tokenInfo, error) = await<GamebasePushTokenInfo> { push.queryTokenInfo2(activity, it) }
        assertEquals(null, error)
        // The token info must carry push type "FCM", the logged-in user's id, and the registered
        // configuration as its agreement.
        assertEquals(listOf("FCM", userId, configuration), listOf(tokenInfo!!.pushType, tokenInfo.userId, tokenInfo.agreement))
        assertTrue(tokenInfo.token.isNotEmpty())
        assertEquals(options, push.getNotificationOptions2(activity))
        // The report record arrives asynchronously, so the test idles until the count grows before
        // reading the last record.
        idleUntil { pushRecords().size > reported }
        val record = pushRecords().last()
        assertEquals("GB_PUSH_REGISTER_SUCCESS", record.logMessage)
        // User fields are compared by their string form, so the record must hold values whose
        // toString matches the configuration and options that were passed in.
        assertEquals(listOf("FCM", "$configuration", "$options"), listOf("GBPushType", "GBPushConfiguration", "GBNotificationOptions").map { "${record.userFields[it]}" })
    }

    @Test
    fun aRegistrationFailsWithoutInitializeThenWithoutPushableThenWithoutUser() {
        val (activity, _) = start()
        login("idp-push-errors")
        val reported = pushRecords().size
        val configuration = PushConfiguration()
        // Logging out first makes the first registration fail for lack of a user, while pushable
        // and initialisation are still in place.
        logOut()
        val noUser = register(activity, configuration, null)
        // The private field is read through reflection so it can be kept, then cleared. The
        // finally block puts it back, so the instance is left as it was found even if an assertion
        // fails.
        val pushable = GamebaseToastPush::class.java.getDeclaredField("pushable").apply { isAccessible = true }
        val kept = pushable.get(push)
        pushable.set(push, null)
        try {
            val noPushable = register(activity, configuration, null)
            val other = Robolectric.buildActivity(Activity::class.java).setup().get()
            await<LaunchingInfo> { GamebaseCore.getInstance().initialize(other, configuration("ws://localhost:1"), it) }
            val notInitialized = register(activity, configuration, null)

            // The expected codes, in order: 2 with no user, 10 with no pushable, and 1 after the
            // reinitialisation.
            assertEquals(listOf(2, 10, 1), listOf(noUser, noPushable, notInitialized).map { it?.code })
        } finally {
            pushable.set(push, kept)
        }
        // Each of the three failures must report once, so the test waits for exactly three more
        // Push records than before.
        idleUntil { pushRecords().size == reported + 3 }
    }
}
