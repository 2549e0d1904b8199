package com.pridalio.android.gamebase.base.log

import android.util.Log

/**
 * The SDK's log lines, written through android.util.Log; a null message is written as "null".
 */
object Logger {
    /**
     * message.toString() writes a null message as the text "null" instead of passing null to Log.
     */
    @JvmStatic fun v(tag: String, message: String?) { Log.v(tag, message.toString()) }

    @JvmStatic fun d(tag: String, message: String?) { Log.d(tag, message.toString()) }

    @JvmStatic fun i(tag: String, message: String?) { Log.i(tag, message.toString()) }

    @JvmStatic fun w(tag: String, message: String?) { Log.w(tag, message.toString()) }

    @JvmStatic fun e(tag: String, message: String?) { Log.e(tag, message.toString()) }
}
