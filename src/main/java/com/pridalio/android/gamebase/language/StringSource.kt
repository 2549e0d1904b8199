/*
 * Supplies the raw text for a target, or null when it is unavailable.
 */
package com.pridalio.android.gamebase.language

import android.content.Context

interface StringSource {
    fun load(context: Context, target: String): String?
}
