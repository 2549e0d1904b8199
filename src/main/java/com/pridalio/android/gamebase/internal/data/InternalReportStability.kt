package com.pridalio.android.gamebase.internal.data

import com.pridalio.android.gamebase.launching.data.LaunchingStability

/**
 * The internal report's remote-logging settings of each zone, as res/raw/defaultstability.json
 * holds them.
 */
class InternalReportStability(
    val alpha: LaunchingStability,
    val beta: LaunchingStability,
    val real: LaunchingStability
)
