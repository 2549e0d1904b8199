package com.pridalio.android.gamebase.base.push.data

/**
 * How a received push is shown: also while the app is in front, with a badge, with a sound.
 */
data class GamebaseNotificationOptions(
    val foregroundEnabled: Boolean = false,
    val badgeEnabled: Boolean = true,
    val soundEnabled: Boolean = true
)
