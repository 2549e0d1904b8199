/*
 * Checks the layer under the SDK features: PreferencesUtil's encrypted strings,
 * GamebaseException's JSON round trip with nested causes, and ManifestUtility's meta-data reads
 * with their defaults. The first test writes the user id through start() and login(), so it covers
 * the encryption the login path really uses; the others call the utilities directly.
 */
package com.pridalio.android.gamebase.base

import android.os.Bundle
import com.pridalio.android.gamebase.GamebaseTestSupport.login
import com.pridalio.android.gamebase.GamebaseTestSupport.start
import com.pridalio.android.gamebase.base.util.ManifestUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class BaseLayerTest {

    @Test
    fun loginKeepsTheUserIdEncryptedThroughAesCipher() {
        start()
        val userId = login("idp-base").userId
        val stored = PreferencesUtil.getString("auth_last_logged_in_user_id", null)!!
        assertFalse(stored.contains(userId))
        // The raw stored value must not contain the user id and splits on "]" into three parts;
        // only getEncryptedString gives the id back.
        assertEquals(3, stored.split("]").size)
        assertEquals(userId, PreferencesUtil.getEncryptedString("auth_last_logged_in_user_id", null))
    }

    @Test
    fun anEncryptedReadOfPlainTextGivesTheDefaultAndANullPutRemoves() {
        // Initialized on its own, without start(), because only the preferences are used here.
        PreferencesUtil.initialize(RuntimeEnvironment.getApplication())
        PreferencesUtil.putString("plain", "not ciphertext")
        // Text that doesn't decrypt reads as the given default instead of throwing.
        assertEquals("default", PreferencesUtil.getEncryptedString("plain", "default"))
        // A null value removes the key, so the plain read gives its own default, null.
        PreferencesUtil.putEncryptedString("plain", null)
        assertNull(PreferencesUtil.getString("plain", null))
    }

    @Test
    fun anExceptionSurvivesItsJsonWithItsCause() {
        val cause = GamebaseError.newError("TwitterActivity", GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, IOException("offline"))
        val exception = GamebaseError.newErrorWithAppendMessage("TwitterAuthProvider", GamebaseError.USER_CANCELED, "login", cause)
        exception.putExtra("providerName", "twitter")

        // The JSON string must rebuild the same exception: code, the providerName extra, and the
        // cause chain down to the IOException's message.
        val back = GamebaseException.from(exception.toJsonString())!!
        assertEquals(exception.toJsonString(), back.toJsonString())
        assertEquals(GamebaseError.USER_CANCELED, back.code)
        val backCause = back.cause as GamebaseException
        assertEquals("TwitterActivity", backCause.domain)
        assertEquals(GamebaseError.AUTH_EXTERNAL_LIBRARY_ERROR, backCause.code)
        assertEquals("offline", backCause.cause!!.message)

        // Text that isn't JSON, the empty string included, gives null rather than an exception.
        assertNull(GamebaseException.from("not json"))
        assertNull(GamebaseException.from(""))
    }

    @Test
    fun manifestMetaDataIsReadWhenPresentAndDefaultsWhenMissingOrBlank() {
        val context = RuntimeEnvironment.getApplication()
        // With no meta-data set yet, the read gives the default together with an INVALID_PARAMETER
        // error.
        val (noBundle, noBundleError) = ManifestUtility.getStringMetaData(context, "gamebase_toast_logger_app_key", "default", false)
        assertEquals("default" to GamebaseError.INVALID_PARAMETER, noBundle to noBundleError?.code)

        // Robolectric's mutable package info lets the test give the application meta-data as a
        // manifest would.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("gamebase_toast_logger_app_key", "app-key-1")
                putString("gamebase_toast_logger_service_zone", "  ")
            }
        assertEquals("app-key-1" to null, ManifestUtility.getStringMetaData(context, "gamebase_toast_logger_app_key", "default", false))
        // A blank value counts as a missing key: both give the default and INVALID_PARAMETER.
        for (key in listOf("gamebase_toast_logger_service_zone", "missing_key")) {
            val (value, error) = ManifestUtility.getStringMetaData(context, key, "default", false)
            assertEquals("default", value)
            assertEquals(GamebaseError.INVALID_PARAMETER, error!!.code)
        }
    }
}
