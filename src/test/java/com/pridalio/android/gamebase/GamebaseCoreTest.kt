/*
 * Tests the core's initialize and login against the shared test server. Each test first calls
 * start(), so the core is already initialized with launching data the server was given, and then
 * drives one more core call through await(), which pumps the main looper until the callback
 * answers. The failure tests re-initialize that started core with an unusable address and expect
 * it to report itself uninitialized afterwards.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.pridalio.android.gamebase.base.PreferencesUtil
import com.pridalio.android.logger.LoggerManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.app.Activity

@RunWith(RobolectricTestRunner::class)
class GamebaseCoreTest {

    @Test
    fun initializeGivesTheLaunchingInfoAndLoginGivesTheUser() {
        // The launching object given to start() is what the server answers initialize with.
        // termsUrl comes back in the info, and deviceLanguageCode reaches the system info's
        // language.
        val (_, info) = start(JSONObject().put("termsUrl", "https://terms.example.test/").put("deviceLanguageCode", "ko"))
        assertEquals("https://terms.example.test/", info!!.termsUrl)
        assertEquals(true, Gamebase.isInitialized())
        assertEquals("ko", GamebaseSystemInfo.getInstance().gamebaseLanguage.deviceLanguageCodeFromLaunching)

        val token = login("idp-core")
        assertEquals(token.userId, Gamebase.getUserID())
        // The successful login is also recorded by the logger under this app key, and the record
        // carries the new user's id as a user field.
        val records = LoggerManager.getInstance().getLogger("internal-report-app-key").sink.records
        assertTrue(records.any { it.logMessage == "GB_AUTH_LOGIN_SUCCESS" && it.userFields["GBLastLoggedInUserID"] == token.userId })
        assertEquals(token.accessToken, Gamebase.getAccessToken())
        // login() always signs in with provider_name "google", so that is the last provider.
        assertEquals("google", Gamebase.getLastLoggedInProvider())
    }

    @Test
    fun aRefusedCredentialLeavesNoUser() {
        start()
        // "unknown" was never registered as an IdP account on the server, so the server refuses it
        // with 401 and the callback gets no token.
        val (token, error) = await<AuthToken> {
            GamebaseCore.getInstance().loginWithCredential(mapOf("provider_name" to "google", "access_token" to "unknown"), it)
        }
        assertNull(token)
        assertEquals(401, error!!.code)
    }

    @Test
    fun initializeWithoutAServerFails() {
        start()
        // The count lives in encrypted preferences, so the test reads a baseline first and then
        // expects exactly one more.
        val failures = PreferencesUtil.getEncryptedInt("init_failed_initialize_count", 0)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (info, error) = await<LaunchingInfo> {
            GamebaseCore.getInstance().initialize(activity, GamebaseTestSupport.configuration("ws://localhost:1"), it)
        }
        assertNull(info)
        assertNotNull(error)
        // The earlier successful start does not survive: after a failed initialize the core
        // reports itself uninitialized.
        assertEquals(false, Gamebase.isInitialized())
        // the internal report heard it: it counts consecutive init failures
        assertEquals(failures + 1, PreferencesUtil.getEncryptedInt("init_failed_initialize_count", 0))
    }

    @Test
    fun aMalformedServerAddressFailsWith110() {
        start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (_, error) = await<LaunchingInfo> {
            // The space in the host makes the address malformed, and the test expects code 110 for
            // it.
            GamebaseCore.getInstance().initialize(activity, GamebaseTestSupport.configuration("ws://bad host:80"), it)
        }
        assertEquals(110, error!!.code)
        assertEquals(false, Gamebase.isInitialized())
    }
}
