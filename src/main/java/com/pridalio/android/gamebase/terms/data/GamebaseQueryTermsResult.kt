package com.pridalio.android.gamebase.terms.data

import org.json.JSONObject

/**
 * The terms the server holds for the user: the agreed terms sequence and the agreement to each item.
 */
data class GamebaseQueryTermsResult(
    val termsSeq: Int,
    val contents: List<GamebaseTermsContent>
) {
    companion object {
        /**
         * Reads the "terms" object of the queryTerms response; missing keys give -1 and an empty list.
         */
        @JvmStatic
        fun from(json: String): GamebaseQueryTermsResult {
            val terms = JSONObject(json)
            val array = terms.optJSONArray("contents")
            val contents = (0 until (array?.length() ?: 0)).map {
                // array is non-null here, since a null array gives zero iterations.
                val content = array!!.getJSONObject(it)
                // getInt and getBoolean throw JSONException when an item lacks the key.
                GamebaseTermsContent(content.getInt("termsContentSeq"), content.getBoolean("agreed"))
            }
            return GamebaseQueryTermsResult(terms.optInt("termsSeq", -1), contents)
        }
    }
}
