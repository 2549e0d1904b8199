/*
 * Tests the core's analytics against the test server: user data and level-ups sent after login,
 * the errors logged before initialize or before login, and what a login as another user does to
 * the stored data. Heard writes each listener call down as a string. Each step waits with
 * idleUntil for its event before the next call, so the order of the events is fixed.
 */
package com.pridalio.android.gamebase.analytics

import android.util.Log
import com.pridalio.android.gamebase.GamebaseAnalytics
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseTestSupport.configuration
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.tracking.listener.AnalyticsErrorListener
import com.pridalio.android.gamebase.tracking.listener.GameUserDataListener
import com.pridalio.android.gamebase.tracking.listener.LevelUpDataListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GamebaseAnalyticsTest {
    /**
     * A getter, so each use reads the core's current analytics object; it throws if the core has
     * none.
     */
    private val analytics get() = GamebaseCore.getInstance().analytics!!

    /** Writes down what analytics tells its listeners. */
    private class Heard : GameUserDataListener, LevelUpDataListener, AnalyticsErrorListener {
        /**
         * A copy-on-write list, so the test thread can read the size while listener calls add to
         * it from whatever thread they run on.
         */
        val events = CopyOnWriteArrayList<String>()
        override fun onGameUserDataSet(taaUserLevel: Int?, gameUserData: GameUserData?, exception: GamebaseException?) {
            // Nulls print as "null", so a success ends in "null" where the exception code would
            // be.
            events.add("userData $taaUserLevel ${gameUserData?.toMap()} ${exception?.code}")
        }
        override fun onLevelUpDataSet(taaUserLevel: Int?, levelUpData: LevelUpData?, exception: GamebaseException?) {
            events.add("levelUp $taaUserLevel ${levelUpData?.levelUpTime} ${exception?.code}")
        }
        override fun onError(errorMessage: String) {
            events.add("error $errorMessage")
        }
    }

    @Test
    fun gameUserDataThenALevelUpReachTheServerMergedAndTellTheListeners() {
        start()
        val userId = login("idp-analytics").userId
        val heard = Heard().also { analytics.addListener(it) }
        // GameUserData takes the level first; channelId and characterId are set on it afterwards.
        analytics.setGameUserData(GameUserData(3).apply { channelId = "ch-1"; characterId = "hero" })
        idleUntil { heard.events.size == 1 }
        // Only classId is new here. The expected events show that the listener gets this merged
        // with the first call's fields, with userLevel now 4.
        analytics.setGameUserData(GameUserData(4).apply { classId = "mage" })
        idleUntil { heard.events.size == 2 }
        analytics.setLevelUpData(LevelUpData(5, 1700000000000))
        idleUntil { heard.events.size == 3 }
        analytics.removeListener(heard)

        assertEquals(listOf(
            "userData 3 {userLevel=3, channelId=ch-1, characterId=hero} null",
            "userData 4 {userLevel=4, channelId=ch-1, characterId=hero, classId=mage} null",
            "levelUp 5 1700000000000 null"), heard.events)
        val merged = JSONObject().put("userLevel", 4).put("channelId", "ch-1").put("characterId", "hero").put("classId", "mage")
        // The server keeps each call per user in an array named after the call, so index 1 is the
        // second setGameUserData.
        val kept = server.getUser(userId)
        assertEquals(merged.toString(), kept.getJSONArray("setGameUserData").getJSONObject(1).getJSONObject("userData").toString())
        val levelUp = kept.getJSONArray("setLevelUpData").getJSONObject(0)
        assertEquals(5, levelUp.getInt("userLevel"))
        assertEquals(1700000000000, levelUp.getLong("levelUpTime"))
        // put replaces userLevel in merged, so the level-up record must carry the merged user data
        // with level 5. The string comparison also depends on the keys' order.
        assertEquals(merged.put("userLevel", 5).toString(), levelUp.getJSONObject("userData").toString())
    }

    @Test
    fun beforeInitializeTheCallsGiveError1AndBeforeLoginError2() {
        // A separate analytics object on the core's web socket manager that is never initialized,
        // so its first call logs error code 1.
        val notStarted = GamebaseAnalytics(GamebaseCore.getInstance().webSocketManager)
        // The log is cleared before each phase, so only that phase's warnings are read.
        ShadowLog.clear()
        notStarted.setGameUserData(GameUserData(1))
        assertEquals(listOf(1), loggedErrorCodes())

        // Now initialized, but with no user logged in. Each of the three calls logs code 2 and
        // nothing is stored, so getGameUserData stays null.
        notStarted.initialize(configuration())
        ShadowLog.clear()
        notStarted.setGameUserData(GameUserData(1))
        notStarted.setLevelUpData(LevelUpData(2, 0))
        notStarted.completePurchase("GG", "payment-1")
        assertEquals(listOf(2, 2, 2), loggedErrorCodes())
        assertNull(notStarted.getGameUserData())
    }

    @Test
    fun aLoginWithAnotherUserDropsTheStoredDataAndTellsTheErrorListener() {
        start()
        val first = login("idp-analytics-first").userId
        val heard = Heard().also { analytics.addListener(it) }
        analytics.setGameUserData(GameUserData(7).apply { channelId = "ch-7" })
        idleUntil { heard.events.size == 1 }
        // This logs in as another user without logging out first. The error listener then hears
        // "second != first" and the stored user data is dropped.
        val second = login("idp-analytics-second").userId
        analytics.removeListener(heard)

        assertEquals("error $second != $first", heard.events.last())
        assertNull(analytics.getGameUserData())
    }

    /** The codes of the errors analytics logged, in order. */
    private fun loggedErrorCodes() = ShadowLog.getLogsForTag("GamebaseAnalytics")
        .filter { it.type == Log.WARN }
        .mapNotNull { GamebaseException.from(it.msg)?.code }
}
