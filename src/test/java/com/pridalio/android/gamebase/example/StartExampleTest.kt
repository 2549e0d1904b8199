/*
 * Builds ExampleGameActivity, whose onCreate runs the whole initialize-then-login flow, and idles
 * until it records a result; a result starting with "userId=" means both steps succeeded, and
 * otherwise the failure text becomes the assertion message.
 */
package com.pridalio.android.gamebase.example

import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Runs the README's example under Robolectric, the Android host here. */
@RunWith(RobolectricTestRunner::class)
class StartExampleTest {
    @Test
    fun theExampleInitializesAndLogsIn() {
        val activity = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        idleUntil { activity.result != null }
        assertTrue(activity.result, activity.result!!.startsWith("userId="))
    }
}
