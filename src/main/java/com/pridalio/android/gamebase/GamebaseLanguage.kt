/*
 * Loads localized Gamebase strings on a background thread and answers lookups with a language
 * fallback chain. initialize builds a loader from the source pair, empties the shared container
 * and starts the load. Only after that load finishes, whether it succeeded or not, does a callback
 * apply the requested display language. That language's setter falls back to the launching device
 * language and then "en" when the container lacks it. Launching-info updates replace the device
 * language code, or restore the locale-derived code when the update is blank.
 */
package com.pridalio.android.gamebase

import android.content.Context
import com.pridalio.android.gamebase.base.LocaleUtil
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.base.localization.Localization
import com.pridalio.android.gamebase.base.localization.LocalizedString
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import com.pridalio.android.gamebase.language.GamebaseStringSourceType
import com.pridalio.android.gamebase.language.LocalizedStringContainer
import com.pridalio.android.gamebase.language.LocalizedStringLoader
import com.pridalio.android.gamebase.language.LocalizedStringLoaderFactory
import com.pridalio.android.gamebase.language.LocalizedStringsResult
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import java.util.Locale
import kotlin.concurrent.thread

internal class GamebaseLanguage : LaunchingInfoListener() {

    private var applicationContext: Context? = null

    // Source type of the Gamebase strings and its location (file name by default).
    // Changing it recreates the loader.
    var gamebaseStringSourceInfoPair: Pair<GamebaseStringSourceType, String> =
        Pair(GamebaseStringSourceType.FILE, DEFAULT_LOCALIZED_JSON_FILE_NAME)
        set(value) {
            field = value
            gamebaseStringLoader =
                LocalizedStringLoaderFactory.createLoaderFromPair(value)
        }

    /**
     * Set by initialize or by the pair setter; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gamebaseStringLoader: LocalizedStringLoader

    private val gamebaseLocalizedStringContainer =
        LocalizedStringContainer()
    /**
     * Exposes the same container instance under the Localization type, so callers see later merges
     * and clears.
     */
    val localizedStringContainer: Localization
        get() = gamebaseLocalizedStringContainer

    val deviceLanguageCodeFromLocaleUtil: String by lazy {
        LocaleUtil.getDeviceLanguageCode()
    }
    /**
     * This initializer reads the lazy property, so the locale-derived code is computed while the
     * object is constructed; onLaunchingInfoUpdate overwrites it later.
     */
    var deviceLanguageCodeFromLaunching: String = deviceLanguageCodeFromLocaleUtil

    /*******************************************************************************
     * Private Functions
     ******************************************************************************/
    private fun loadResource(context: Context, callback: () -> Unit) {
        // The worker thread starts at once and the caller returns before the strings are loaded,
        // so the callback also runs on this worker thread.
        thread(start = true) {
            val result: LocalizedStringsResult =
                gamebaseStringLoader.loadResultWithTimeout(
                    context,
                    gamebaseStringSourceInfoPair.second
                )
            // On failure nothing is merged, so after initialize has cleared it the container stays
            // empty and lookups fall through to the placeholder.
            if (result.isSuccess) {
                Logger.d(
                    TAG,
                    "Loading GamebaseStrings via ${gamebaseStringSourceInfoPair.first} Success."
                )
                gamebaseLocalizedStringContainer.mergeFrom(result.container)
            } else {
                Logger.w(
                    TAG,
                    """
                    Loading GamebaseStrings via ${gamebaseStringSourceInfoPair.first}
                    Failed: ${result.exception?.toString()}
                    """
                )
            }

            // Called once loading has finished, whether it succeeded or not
            callback()
        }
    }

    /*******************************************************************************
     * Internal Functions
     ******************************************************************************/
    fun clearPreviousData() {
        gamebaseLocalizedStringContainer.clearAll()
    }

    fun getLocalizedStringValue(localizedStringKey: String): String {
        // Priority of client's languageCode > deviceLanguageCode > "en"
        val localizedStringValue =
            gamebaseLocalizedStringContainer.getLocalizedValues(localizedStringKey)
        // Both codes are lowercased before lookup. For example, with display "FR", device "ko" and
        // values only for "ko" and "en", "fr" misses and the "ko" value is returned; with neither
        // present, "en" is used, else "-".
        return localizedStringValue[displayLanguageCode.toLowerCase(Locale.ROOT)]
            ?: localizedStringValue[deviceLanguageCodeFromLaunching.toLowerCase(Locale.ROOT)]
            ?: localizedStringValue[DEFAULT_DISPLAY_LANGUAGE_CODE]
            ?: DEFAULT_GAMEBASE_STRING
    }

    fun getLocalizedStrings(languageCode: String = displayLanguageCode): LocalizedString? {
        // The code is passed as given, without the lowercasing or fallback that
        // getLocalizedStringValue applies.
        return gamebaseLocalizedStringContainer.getStrings(languageCode)
    }

    /*******************************************************************************
     * Override Functions
     ******************************************************************************/
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        Logger.v(
            TAG,
            "DeviceLanguageCode is updated to " +
                    "${launchingInfo.deviceLanguageCodeFromLaunching} by launchingInfo."
        )
        val launchingInfoLanguageCode = launchingInfo.deviceLanguageCodeFromLaunching
        // A null or blank launching code is never stored; the code read from the device locale is
        // restored instead.
        if (launchingInfoLanguageCode.isNullOrBlank()) {
            Logger.v(
                TAG,
                "Device language code from launching is invalid(empty)." +
                        "DeviceLanguageCode is updated to ${deviceLanguageCodeFromLocaleUtil}."
            )
            deviceLanguageCodeFromLaunching = deviceLanguageCodeFromLocaleUtil
        } else {
            Logger.v(
                TAG,
                "DeviceLanguageCode is updated to " +
                        "${launchingInfo.deviceLanguageCodeFromLaunching} by launchingInfo."
            )
            deviceLanguageCodeFromLaunching = launchingInfo.deviceLanguageCodeFromLaunching
        }
    }

    /*******************************************************************************
     * Public Functions
     ******************************************************************************/
    var displayLanguageCode = DEFAULT_DISPLAY_LANGUAGE_CODE
        set(value) {
            // For example, setting "ja" when the container has no "ja" but has device code "ko"
            // stores "ko". If neither is present, "en" is stored even when the container has no
            // "en" either.
            if (!gamebaseLocalizedStringContainer.hasLanguage(value)) {
                Logger.w(TAG, "Gamebase doesn't have languageCode(${value})")
                val languageCode =
                    if (gamebaseLocalizedStringContainer.hasLanguage(
                            deviceLanguageCodeFromLaunching
                        )
                    ) {
                        Logger.w(
                            TAG,
                            "Set it to deviceLanguageCode(${deviceLanguageCodeFromLaunching})" +
                                    " by default."
                        )
                        deviceLanguageCodeFromLaunching
                    } else {
                        Logger.w(TAG, "Set it to ${DEFAULT_DISPLAY_LANGUAGE_CODE} by default.")
                        DEFAULT_DISPLAY_LANGUAGE_CODE
                    }
                field = languageCode
                return
            }
            field = value
        }

    fun initialize(context: Context) {
        initialize(context, DEFAULT_DISPLAY_LANGUAGE_CODE)
    }

    /**
     * The context is kept, and the loader is rebuilt so that it matches the current source pair.
     */
    fun initialize(context: Context, displayLanguageCode: String = DEFAULT_DISPLAY_LANGUAGE_CODE) {
        applicationContext = context
        this.gamebaseStringLoader =
            LocalizedStringLoaderFactory.createLoaderFromPair(gamebaseStringSourceInfoPair)
        // The container is emptied before loading so that strings from a previous initialization
        // are not mixed into the new merge.
        clearPreviousData()
        loadResource(context) {
            // Applied only after loading, because the setter checks hasLanguage against the
            // container. Set earlier, an empty container would force it to the fallback language.
            this.displayLanguageCode = displayLanguageCode
        }
    }

    companion object {
        const val DEFAULT_LOCALIZED_JSON_FILE_NAME = "localizedstring.json"
        const val DEFAULT_DISPLAY_LANGUAGE_CODE = "en"
        /**
         * This value is returned when neither the display, device nor "en" code has a value for a
         * key.
         */
        const val DEFAULT_GAMEBASE_STRING = "-"
        private const val TAG = "GamebaseLanguage"
    }

}
