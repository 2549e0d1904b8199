package com.pridalio.android.gamebase.terms.listener

import com.pridalio.android.gamebase.base.GamebaseException
import org.json.JSONObject

/**
 * Told when a terms update stored by a previous session failed to reach the server and was dropped.
 */
interface TermsUpdateListener : TermsListener {
    /**
     * gbException is never null here and says why the send failed.
     */
    fun onTermsUpdate(termsSeq: Int, termsVersion: String, payload: JSONObject, gbException: GamebaseException)
}
