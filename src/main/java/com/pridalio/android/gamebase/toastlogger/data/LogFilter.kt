package com.pridalio.android.gamebase.toastlogger.data

/**
 * The filter that dropped a log, known by its name.
 */
class LogFilter(val name: String)
