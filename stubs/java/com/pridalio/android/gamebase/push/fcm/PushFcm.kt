// Stand-in for the FCM pushable: the push plugin, the token issuer and the push server it
// registers with (device and server services that can't be had here). GamebaseToastPush finds it
// by this class name for the push type "FCM". It issues the device's token itself, and keeps,
// for each user, the agreement and notification options the token was registered with; the
// queries answer from what it keeps. It delivers no pushes.
package com.pridalio.android.gamebase.push.fcm

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.Gamebase
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.GamebaseToastPushable
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PushFcm : GamebaseToastPushable {
    private class Registration(val configuration: PushConfiguration, val notificationOptions: GamebaseNotificationOptions?)

    private lateinit var initSettings: GamebaseToastPushInitSettings
    private val token = UUID.randomUUID().toString()
    private val registrations = ConcurrentHashMap<String, Registration>()

    override fun initialize(activity: Activity, initSettings: GamebaseToastPushInitSettings) {
        this.initSettings = initSettings
    }

    override fun registerToken(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: GamebaseCallback
    ) {
        registrations[Gamebase.getUserID()] = Registration(pushConfiguration, notificationOptions)
        callback.onCallback(null)
    }

    override fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration>) {
        val registration = registrations[Gamebase.getUserID()]
        callback.onCallback(registration?.configuration, if (registration == null) notRegistered() else null)
    }

    override fun queryTokenInfo(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>) {
        val userId = Gamebase.getUserID()
        val registration = registrations[userId]
        if (registration == null) {
            callback.onCallback(null, notRegistered())
            return
        }
        callback.onCallback(GamebasePushTokenInfo(initSettings.pushType, token, userId, registration.configuration), null)
    }

    override fun getNotificationOptions(context: Context): GamebaseNotificationOptions? =
        registrations[Gamebase.getUserID()]?.notificationOptions

    private fun notRegistered() =
        GamebaseError.newErrorWithAppendMessage(DOMAIN, NOT_REGISTERED, "No token is registered for this user")

    companion object {
        private const val DOMAIN = "com.pridalio.android.gamebase.push.fcm.PushFcm"
        private const val NOT_REGISTERED = 5999
    }
}
