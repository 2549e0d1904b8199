package com.pridalio.android.gamebase.base.push

/**
 * What the pushable is set up with: the push app key and the push type it serves.
 */
data class GamebaseToastPushInitSettings(val appKey: String, val pushType: String)
