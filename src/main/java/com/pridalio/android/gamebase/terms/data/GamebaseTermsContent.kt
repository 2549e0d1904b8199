package com.pridalio.android.gamebase.terms.data

/**
 * The user's agreement to one item of the terms, as sent by updateTermsContents and given back by
 * queryTerms.
 */
data class GamebaseTermsContent(
    val termsContentSeq: Int,
    val agreed: Boolean
)
