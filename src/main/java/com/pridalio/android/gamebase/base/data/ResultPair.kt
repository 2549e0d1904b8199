package com.pridalio.android.gamebase.base.data

/**
 * Two results travelling together, e.g. a response and its error; destructures as (first, second).
 */
data class ResultPair<A, B>(val first: A, val second: B)
