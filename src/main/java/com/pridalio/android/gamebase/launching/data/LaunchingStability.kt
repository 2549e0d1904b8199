package com.pridalio.android.gamebase.launching.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * Remote-logging settings of the internal report for one zone: the log app key and its version,
 * whether logging is on (for everyone or for specific users), the lowest level sent, and how many
 * consecutive init failures make one report.
 */
class LaunchingStability(
    val appKey: String,
    val appKeyVersion: Long,
    val isUseFlag: Boolean,
    val isUseFlagSpecificUser: Boolean,
    val logLevel: String,
    val initFailCount: Int
) : ValueObject()
