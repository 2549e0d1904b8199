package com.pridalio.android.gamebase.base.data

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * The outcome of a suspending request: the data on success, the exception on failure.
 */
data class DataResult<T>(val data: T?, val exception: GamebaseException?)
