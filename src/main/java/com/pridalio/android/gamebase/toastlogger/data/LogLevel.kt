package com.pridalio.android.gamebase.toastlogger.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * 로그 레벨 데이터
 */
data class LogLevel(
    val name: String,
    val priority: Int
) : ValueObject() {
    /**
     * Printed as JSON rather than the data class form.
     */
    override fun toString(): String = toJsonString()
}

/**
 * The Gamebase form of the logger's level: the same name and priority.
 */
internal fun toGbLogLevel(level: com.pridalio.android.logger.LogLevel): LogLevel = LogLevel(level.name, level.priority())
