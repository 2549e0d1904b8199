package com.pridalio.android.gamebase.base.push.data

import com.pridalio.android.gamebase.base.push.PushConfiguration

/**
 * The registered push token: its type, the token, the user it was registered for and the agreement
 * it was registered with.
 */
data class GamebasePushTokenInfo(
    val pushType: String,
    val token: String,
    val userId: String?,
    val agreement: PushConfiguration?
)
