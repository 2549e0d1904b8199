package com.pridalio.android.gamebase.observer

import com.pridalio.android.gamebase.base.ValueObject

/**
 * A status the server observes of the user (e.g. a heartbeat code), as the internal report reads it.
 */
class ObserverData(val type: String, val code: Int) : ValueObject()
