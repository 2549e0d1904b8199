package com.pridalio.android.gamebase

import android.app.Activity
import android.os.Looper
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.server.standin.GameServerStandIn
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the tests share: one game-server stand-in, and the start as the game does it. */
object GamebaseTestSupport {
    val server: GameServerStandIn by lazy { GameServerStandIn.startOnFreePort() }

    /** Runs the main looper until the condition holds (background threads run for real meanwhile). */
    fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // Fails with "Timed out" after timeoutMs, 15 seconds by default.
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Callbacks posted to the main looper run only when it is idled, so the loop idles
            // until they do.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Runs whatever was posted in the same pass that made the condition true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Calls block with a callback and waits for its one answer. */
    fun <T> await(block: (GamebaseDataCallback<T>) -> Unit): Pair<T?, GamebaseException?> {
        var result: Pair<T?, GamebaseException?>? = null
        block(GamebaseDataCallback { data, e -> result = Pair(data, e) })
        idleUntil { result != null }
        return result!!
    }

    fun configuration(url: String = server.url): GamebaseConfiguration =
        GamebaseConfiguration.newBuilder("test-app", "1.0.0", url).build()

    /** Tells the stand-in the launching info, then initializes from a fresh activity. */
    fun start(launching: JSONObject = JSONObject().put("csUrl", "https://cs.example.test/")): Pair<Activity, LaunchingInfo?> {
        // Put before initialize so the launching answer carries it.
        server.appData.put("launching", launching)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (info, error) = await<LaunchingInfo> { GamebaseCore.getInstance().initialize(activity, configuration(), it) }
        check(error == null) { "initialize failed: $error" }
        return Pair(activity, info)
    }

    /** Logs in with a token the stand-in's IdP vouches for. */
    fun login(idPUserId: String = "idp-user-1"): AuthToken {
        // A token derived from the id: "idp-user-1" gives "token-idp-user-1".
        val token = "token-$idPUserId"
        server.addIdPAccount("google", token, idPUserId)
        val (authToken, error) = await<AuthToken> {
            GamebaseCore.getInstance().loginWithCredential(mapOf("provider_name" to "google", "access_token" to token), it)
        }
        check(error == null) { "login failed: $error" }
        return authToken!!
    }

    /** Logs out through the core, as before the first login. */
    fun logOut() {
        // Needs start() to have run first, since lastCachedActivity is null before then.
        GamebaseCore.getInstance().logout(GamebaseCore.getInstance().lastCachedActivity!!, null)
    }
}
