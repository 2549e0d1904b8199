/*
 * Picks the log level for a reported result: INFO when Gamebase.isSuccess or
 * GamebaseError.isCanceled accepts the exception, otherwise ERROR, so cancellations are never
 * logged as errors.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.logger.LogLevel

internal class GetLogLevel : (GamebaseException?) -> LogLevel {
    override fun invoke(e: GamebaseException?): LogLevel {
        return when {
            Gamebase.isSuccess(e) -> LogLevel.INFO
            GamebaseError.isCanceled(e) -> LogLevel.INFO
            else -> LogLevel.ERROR
        }
    }

    companion object {
        val instance = GetLogLevel()
    }
}
