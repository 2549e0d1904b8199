package com.pridalio.android.gamebase.toastlogger.data

import com.pridalio.android.gamebase.base.GamebaseException

/**
 * Hears what becomes of each game log: saved, sent, dropped by a filter, or failed.
 */
interface LoggerListener {
    fun onSave(logEntry: LogEntry)

    fun onSuccess(logEntry: LogEntry)

    /**
     * logFilter names the filter that dropped the entry.
     */
    fun onFilter(logEntry: LogEntry, logFilter: LogFilter)

    fun onError(logEntry: LogEntry, gamebaseException: GamebaseException)
}
