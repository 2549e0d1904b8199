package com.pridalio.android.gamebase.push.callback

/**
 * Marker type of the push listeners; declares no members.
 */
interface PushCallback
