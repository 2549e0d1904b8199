/*
 * Tests GamebaseLanguage as GamebaseSystemInfo holds it. The string source pair decides where
 * localized strings come from, initialize through GamebaseCore loads them and settles the display
 * language, and getLocalizedStringValue looks a key up in the display language, then the device
 * language, then English, giving "-" when none has it. The source pair is state of the shared
 * instance, so @After restores the bundled file for later tests; startWith sets the launching
 * device language on the server before initializing.
 */
package com.pridalio.android.gamebase.language

import android.app.Activity
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseLanguage
import com.pridalio.android.gamebase.GamebaseSystemInfo
import com.pridalio.android.gamebase.GamebaseTestSupport.await
import com.pridalio.android.gamebase.GamebaseTestSupport.idleUntil
import com.pridalio.android.gamebase.GamebaseTestSupport.server
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GamebaseLanguageTest {
    /**
     * A getter, so each use reads the language object GamebaseSystemInfo holds at that moment.
     */
    private val language: GamebaseLanguage get() = GamebaseSystemInfo.getInstance().gamebaseLanguage

    @After
    fun restoreTheBundledSource() {
        // A RAW source set by one test would otherwise stay for every later test in the process.
        language.gamebaseStringSourceInfoPair =
            Pair(GamebaseStringSourceType.FILE, GamebaseLanguage.DEFAULT_LOCALIZED_JSON_FILE_NAME)
    }

    /** Initializes as the game does with a display language, and waits until the strings are loaded and it is set. */
    private fun startWith(displayLanguage: String, deviceLanguageFromLaunching: String) {
        server.appData.put("launching", JSONObject().put("deviceLanguageCode", deviceLanguageFromLaunching))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = GamebaseConfiguration.newBuilder("test-app", "1.0.0", server.url)
            .setDisplayLanguageCode(displayLanguage).build()
        val (_, error) = await<LaunchingInfo> { GamebaseCore.getInstance().initialize(activity, configuration, it) }
        assertNull(error)
        // The wait needs both the requested display code and at least one loaded language before
        // lookups are checked.
        idleUntil { language.displayLanguageCode == displayLanguage && language.localizedStringContainer.languageCodes.isNotEmpty() }
    }

    @Test
    fun theBundledStringsLoadThroughTheStartAndTheSetterKeepsOnlyLoadedLanguages() {
        startWith("ko", "ko")
        assertEquals("보안 경고", language.getLocalizedStringValue("ssl_error_popup_title"))

        // en is loaded, so the setter keeps it.
        language.displayLanguageCode = "en"
        assertEquals("en", language.displayLanguageCode)
        // Not loaded: the device language from launching when that is loaded, else "en".
        language.displayLanguageCode = "fr"
        assertEquals("ko", language.displayLanguageCode)
        // The device language becomes de, which isn't loaded, so an unloaded request now falls to
        // en.
        language.onLaunchingInfoUpdate(LaunchingInfo(JSONObject().put("deviceLanguageCode", "de")))
        language.displayLanguageCode = "fr"
        assertEquals("en", language.displayLanguageCode)
        // What the requests and the report send is the code the language settled on, not the configured "ko".
        assertEquals("en", GamebaseSystemInfo.getInstance().displayLanguageCode)
    }

    @Test
    fun aRawSourceLoadsFromItsTextAndLookupGoesDisplayDeviceEnThenDash() {
        // With RAW the second element is the JSON text itself, mapping each language to its keys
        // and strings.
        language.gamebaseStringSourceInfoPair = Pair(
            GamebaseStringSourceType.RAW,
            """{"en":{"a":"en-a","b":"en-b","c":"en-c"},"ko":{"a":"ko-a","b":"ko-b"},"ja":{"a":"ja-a"}}"""
        )
        startWith("ja", "ko")

        // Display ja, device ko: a is found in ja, b only in ko and en so ko wins, c only in en,
        // and d nowhere.
        assertEquals("ja-a", language.getLocalizedStringValue("a"))
        assertEquals("ko-b", language.getLocalizedStringValue("b"))
        assertEquals("en-c", language.getLocalizedStringValue("c"))
        assertEquals("-", language.getLocalizedStringValue("d"))
    }

    @Test
    fun aMissingRawFileEndsTheLoadAsFailAndEveryLookupGivesDash() {
        val context = RuntimeEnvironment.getApplication()
        val missing = Pair(GamebaseStringSourceType.FILE, "no_such_strings.json")
        // The loader for a FILE name that doesn't exist ends with FAIL rather than throwing.
        val result = LocalizedStringLoaderFactory.createLoaderFromPair(missing).loadResultWithTimeout(context, missing.second)
        assertEquals(LocalizedStringsResult.Status.FAIL, result.status)

        // A fresh instance: strings loaded first, then a reload from the missing file leaves none.
        val fresh = GamebaseLanguage()
        fresh.gamebaseStringSourceInfoPair = Pair(GamebaseStringSourceType.RAW, """{"ko":{"ssl_error_popup_title":"k"}}""")
        fresh.initialize(context, "ko")
        idleUntil { fresh.displayLanguageCode == "ko" }
        // Reloading from the missing file drops the loaded strings and the display code falls to
        // en; every key, the one loaded before included, then gives "-".
        fresh.gamebaseStringSourceInfoPair = missing
        fresh.initialize(context, "ko")
        idleUntil { fresh.displayLanguageCode == "en" }
        for (key in listOf("ssl_error_popup_title", "ssl_error_popup_message", "common_continue_button", "common_negative_button")) {
            assertEquals("-", fresh.getLocalizedStringValue(key))
        }
    }
}
