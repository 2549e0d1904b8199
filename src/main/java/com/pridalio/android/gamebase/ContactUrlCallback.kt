/*
 * Turns a data callback into a coroutine resume. The URL and the error go back together as one
 * pair to the suspended caller.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ContactUrlCallback(private val continuation: Continuation<Pair<String?, GamebaseException?>>) : GamebaseDataCallback<String> {
    override fun onCallback(url: String?, error: GamebaseException?) {
        continuation.resume(Pair(url, error))
    }
}
