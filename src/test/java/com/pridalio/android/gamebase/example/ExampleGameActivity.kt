/*
 * Runs the SDK's start as a host activity would: onCreate starts a local GameServerStandIn with
 * launching data and a google account, initializes GamebaseCore against its url, and logs in with
 * that account's credential only from inside the initialize callback. The outcome is written to
 * result as text, which StartExampleTest polls, and the server is stopped once the login has
 * answered.
 */
package com.pridalio.android.gamebase.example

import android.app.Activity
import android.os.Bundle
import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.GamebaseCore
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.auth.data.AuthToken
import com.pridalio.android.gamebase.launching.data.LaunchingInfo
import com.pridalio.android.gamebase.server.standin.GameServerStandIn
import org.json.JSONObject

/** The host's part of the start: a game's activity that initializes the SDK and logs in. */
class ExampleGameActivity : Activity() {
    /**
     * Null until the flow ends, then an initialize failure, a login failure, or the user id with
     * the launching info.
     */
    var result: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val server = GameServerStandIn.startOnFreePort()
        server.appData.put("launching", JSONObject().put("csUrl", "https://cs.example.test/"))
        // The token here matches the credential given to loginWithCredential below, so the server
        // can accept that login.
        server.addIdPAccount("google", "example-token", "example-idp-user")

        val configuration = GamebaseConfiguration.newBuilder("example-app", "1.0.0", server.url).build()
        GamebaseCore.getInstance().initialize(this, configuration, GamebaseDataCallback<LaunchingInfo> { launchingInfo, error ->
            if (error != null) {
                result = "initialize failed: $error"
                return@GamebaseDataCallback
            }
            // Login needs the SDK initialized, so it is started only from this callback and only
            // after a success.
            val credential = mapOf("provider_name" to "google", "access_token" to "example-token")
            GamebaseCore.getInstance().loginWithCredential(credential, GamebaseDataCallback<AuthToken> { authToken, loginError ->
                result = if (loginError != null) "login failed: $loginError"
                else "userId=${authToken!!.userId} launchingInfo=$launchingInfo"
                println(result)
                server.stop()
            })
        })
    }
}
