/*
 * Analytics listener told of a level-up setting, with taaUserLevel, the LevelUpData and an
 * exception.
 */
package com.pridalio.android.gamebase.tracking.listener

import com.pridalio.android.gamebase.analytics.data.LevelUpData
import com.pridalio.android.gamebase.base.GamebaseException

interface LevelUpDataListener : AnalyticsListener {
    fun onLevelUpDataSet(taaUserLevel: Int?, levelUpData: LevelUpData?, exception: GamebaseException?)
}
