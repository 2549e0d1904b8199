package com.pridalio.android.gamebase.base.push

/**
 * The user's push agreement: push at all, advertising push, and advertising push at night.
 */
data class PushConfiguration(
    val pushEnabled: Boolean = true,
    val adAgreement: Boolean = false,
    val adAgreementNight: Boolean = false
)
