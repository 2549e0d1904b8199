package com.pridalio.android.gamebase.base.push

import android.app.Activity
import android.content.Context
import com.pridalio.android.gamebase.GamebaseCallback
import com.pridalio.android.gamebase.GamebaseDataCallback
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions
import com.pridalio.android.gamebase.base.push.data.GamebasePushTokenInfo

/**
 * The push adapter of one push type, as GamebaseToastPush calls it.
 */
interface GamebaseToastPushable {
    fun initialize(activity: Activity, initSettings: GamebaseToastPushInitSettings)

    /**
     * Registers the token for the logged-in user with the agreement and the notification options.
     */
    fun registerToken(
        activity: Activity,
        pushConfiguration: PushConfiguration,
        notificationOptions: GamebaseNotificationOptions?,
        callback: GamebaseCallback
    )

    /**
     * The result comes back through the callback, as with registerToken and queryTokenInfo.
     */
    fun queryPush(activity: Activity, callback: GamebaseDataCallback<PushConfiguration>)

    fun queryTokenInfo(activity: Activity, callback: GamebaseDataCallback<GamebasePushTokenInfo>)

    /**
     * This is the only synchronous call here. It needs just a Context, and its result may be null.
     */
    fun getNotificationOptions(context: Context): GamebaseNotificationOptions?
}
