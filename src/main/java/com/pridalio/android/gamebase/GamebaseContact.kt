/*
 * Builds the customer-service contact URL from the latest launching info and can open it in a web
 * view. onLaunchingInfoUpdate stores the CS type and base URL. requestContactURL2 adds any extra
 * path and passes both to requestContactURLInternal, which checks them, may fetch a short-term
 * ticket in a coroutine and assembles the query string. openContact suspends on that
 * callback-based request, then shows the URL. The webViewShown flag allows only one contact view
 * from here at a time.
 */
package com.pridalio.android.gamebase

import android.app.Activity
import com.pridalio.android.gamebase.ticket.issueShortTermTicket
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.util.CoroutineLauncher
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.callback.notifyCallback
import com.pridalio.android.gamebase.callback.notifyDataCallback
import com.pridalio.android.gamebase.contact.ContactConfiguration
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.observer.LaunchingInfoListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.cancel
import org.json.JSONObject

class GamebaseContact(private val mWebSocket: GamebaseWebSocketManager) : LaunchingInfoListener() {
    /**
     * Both fields are set only by onLaunchingInfoUpdate and stay null until it runs, so an earlier
     * request fails with error 6911.
     */
    private var csUrl: String? = null
    private var csType: String? = null
    /**
     * Guards against opening a second contact web view while one is shown or being opened; cleared
     * in the web view close callback, or when the URL request fails.
     */
    val webViewShown = AtomicBoolean(false)

    fun requestContactURL2(configuration: ContactConfiguration, callback: GamebaseDataCallback<String>) {
        Logger.d("GamebaseContact", "requestContactURL(${configuration.userName})")

        // The extra path is joined by plain string concatenation, so base "A" with additionalURL
        // "B" gives "AB". With no base, the result stays null even when additionalURL is set.
        val csUrl = configuration.additionalURL?.let { additional -> this.csUrl?.plus(additional) } ?: this.csUrl
        requestContactURLInternal(mWebSocket, csType, csUrl, configuration, callback)
    }

    /**
     * Overwrites both values on each update, so later requests use the newest launching info.
     */
    override fun onLaunchingInfoUpdate(launchingInfo: LaunchingInfo) {
        this.csType = launchingInfo.csType
        this.csUrl = launchingInfo.csUrl
    }

    private fun requestContactURLInternal(
            webSocket: GamebaseWebSocketManager,
            csType: String?,
            csUrl: String?,
            config: ContactConfiguration,
            callback: GamebaseDataCallback<String>
    ) {
        // A missing or empty base URL is reported on the caller's own thread, before any coroutine
        // is launched.
        if (csUrl.isNullOrEmpty()) {
            val message = "LaunchingInfo is null or the 'Customer Service URL' is not set on Gamebase console."
            Logger.w("GamebaseContact", "CS URL error : $message")
            callback.onCallback(null, GamebaseError.newErrorWithAppendMessage(
                    "com.pridalio.android.gamebase.GamebaseContact",
                    6911,
                    message
            ))
            return
        }

        val userId = Gamebase.getUserID()
        // The check takes the CS type, user ID and access token. It returns whether a ticket is
        // needed, together with an error that decides if the request goes on.
        val (requireTicket, validationError) = validateContactParams(
                csType,
                userId,
                Gamebase.getAccessToken()
        )

        // A failed check is also reported on the caller's thread, with the error passed on
        // unchanged.
        if (!Gamebase.isSuccess(validationError)) {
            Logger.w("GamebaseContact", "CS URL error : $validationError")
            callback.onCallback(null, validationError)
            return
        }

        // From here on, results go out through notifyDataCallback from inside the launched
        // coroutine, not through a direct onCallback.
        CoroutineLauncher.launchNamed("GamebaseContact.requestContactURL") {
            val params = buildContactParams(csType, GamebaseSystemInfo.getInstance(), config)
            if (requireTicket) {
                val (ticket, error) = issueShortTermTicket(
                        webSocket = webSocket,
                        userId,
                        "openContact",
                        10
                )
                // A ticket failure is wrapped as error 6912, with the original error attached.
                if (!Gamebase.isSuccess(error)) {
                    Logger.d("GamebaseContact", "CS URL error : $error")
                    callback.notifyDataCallback(
                        null,
                        GamebaseError.newError(
                            "com.pridalio.android.gamebase.GamebaseContact",
                            6912,
                            error
                        )
                    )
                    // Cancelling and returning ends this coroutine, so no URL is delivered after
                    // the error.
                    cancel()
                    return@launchNamed
                }

                // The ticket, purpose and user ID are added only when a ticket was required.
                params["ticket"] = ticket!!
                params["purpose"] = "openContact"
                params["userId"] = userId
            }

            // Only the user name is URL-encoded here before the parameters are joined into the
            // query.
            config.userName?.let {
                val urlEncodedUserName = urlEncode(it)
                params["userName"] = urlEncodedUserName
            }

            val url = appendQuery(csUrl, joinQueryParams(params))

            Logger.d("GamebaseContact", "CS URL : $url")

            // An over-long URL is only reported; the callback below still receives it.
            if (url.length > 7446) {
                reportInternal(
                    "GamebaseContact.requestContactURLInternal",
                    "Request URL is too long.",
                    null,
                    JSONObject()
                        .put("URL", url)
                        .put("length", url.length)
                )
            }

            callback.notifyDataCallback(url, null)
        }
    }

    fun openContact(activity: Activity, configuration: ContactConfiguration, onCloseCallback: GamebaseCallback) {
        CoroutineLauncher.launchNamed("GamebaseContact.openContact") {
            // Set at the check, so a second call made before the first URL arrives is refused too.
            if (!webViewShown.compareAndSet(false, true)) {
                val message = "Gamebase Contact WebView is already shown. Try to make and show it again. The multiple web views are not allowed."
                Logger.w("GamebaseContact", "Close contact view : $message")
                onCloseCallback.notifyCallback(GamebaseError.newErrorWithAppendMessage(
                        "com.pridalio.android.gamebase.GamebaseContact",
                        6913,
                        message
                ))
                cancel()
                return@launchNamed
            }

            // Suspends until ContactUrlCallback resumes with the pair. This works whether
            // requestContactURL2 answers at once or later from its own coroutine.
            val (url, error) = suspendCoroutine<Pair<String?, GamebaseException?>> {
                requestContactURL2(configuration, ContactUrlCallback(it))
            }

            // The flag is cleared before the error is reported, so the caller may try to open the
            // view again.
            if (!Gamebase.isSuccess(error)) {
                webViewShown.set(false)
                Logger.w("GamebaseContact", "Close contact view : $error")
                onCloseCallback.notifyCallback(error)
                cancel()
                return@launchNamed
            }

            // The web view is shown with a default configuration.
            val webViewConfiguration = GamebaseWebViewConfiguration.Builder().build()
            Gamebase.WebView.showWebView(
                    activity,
                    url!!,
                    webViewConfiguration,
                    object : GamebaseCallback {
                        // Clears the flag before notifying the caller, so a new contact view can
                        // be opened from inside onCloseCallback.
                        override fun onCallback(error: GamebaseException?) {
                            webViewShown.set(false)
                            Logger.w("GamebaseContact", "Close contact view${if (error == null) " : succeeded" else " : $error"}")
                            onCloseCallback.notifyCallback(error)
                        }
                    },
                    null,
                    null
            )
        }
    }
}
