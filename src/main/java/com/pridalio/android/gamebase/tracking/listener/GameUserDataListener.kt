/*
 * Analytics listener told of a game user data setting, with taaUserLevel, the data and an
 * exception.
 */
package com.pridalio.android.gamebase.tracking.listener

import com.pridalio.android.gamebase.analytics.data.GameUserData
import com.pridalio.android.gamebase.base.GamebaseException

interface GameUserDataListener : AnalyticsListener {
    fun onGameUserDataSet(taaUserLevel: Int?, gameUserData: GameUserData?, exception: GamebaseException?)
}
