package com.pridalio.android.gamebase.tracking.listener

/**
 * Marker for the listeners GamebaseAnalytics keeps; each one hears the events of the sub-interfaces
 * it implements.
 */
interface AnalyticsListener
