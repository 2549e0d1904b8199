package com.pridalio.android.gamebase.event.data

/**
 * An event that Gamebase delivers to the handlers: its category (for example "serverPushKickout"
 * or "purchaseUpdated") and its data as JSON text (may be empty).
 */
data class GamebaseEventMessage(val category: String, val data: String)
