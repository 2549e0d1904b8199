package com.pridalio.android.gamebase.analytics.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * A level-up of the user: the new level and when it was reached (epoch milliseconds).
 */
class LevelUpData(
    val userLevel: Int,
    val levelUpTime: Long
) : ValueObject()
