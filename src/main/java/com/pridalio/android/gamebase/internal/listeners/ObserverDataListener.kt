/*
 * Callback interface through which an ObserverData, a type and a code, is handed on.
 */
package com.pridalio.android.gamebase.internal.listeners

import com.pridalio.android.gamebase.observer.ObserverData

interface ObserverDataListener {
    fun onObserverData(observerData: ObserverData)
}
