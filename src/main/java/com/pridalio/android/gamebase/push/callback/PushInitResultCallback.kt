/*
 * Callback reporting the push initialization result: init settings, push configuration and
 * notification options, plus any exception.
 */
package com.pridalio.android.gamebase.push.callback

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.push.GamebaseToastPushInitSettings
import com.pridalio.android.gamebase.base.push.PushConfiguration
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions

interface PushInitResultCallback : PushCallback {
    /**
     * Every argument is nullable, so check each before use.
     */
    fun onPushInitResult(initSettings: GamebaseToastPushInitSettings?, pushConfiguration: PushConfiguration?, notificationOptions: GamebaseNotificationOptions?, gbException: GamebaseException?)
}
