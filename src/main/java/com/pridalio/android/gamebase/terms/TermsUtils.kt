/*
 * Terms helpers: a UTF-8 URL decoder that passes null through, and one shared GamebaseException
 * with code 6999 for a null webSocket response.
 */
package com.pridalio.android.gamebase.terms

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import java.net.URLDecoder

object TermsUtils {
    fun decode(str: String?) : String? {
        return decodeUrl(str)
    }

    private fun decodeUrl(str: String?): String? {
        if (str == null) return null
        return URLDecoder.decode(str, "utf-8")!!
    }

    private val NULL_RESPONSE_ERROR: GamebaseException =
        GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.terms.GamebaseTerms", 6999, "webSocket response is null")

    /**
     * Every read returns the same exception instance, built once when the object initialises.
     */
    val nullResponseError
        get() = NULL_RESPONSE_ERROR
}
