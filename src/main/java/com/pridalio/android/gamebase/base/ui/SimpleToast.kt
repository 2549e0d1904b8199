/*
 * Shows a brief text message over the given context for the given duration.
 */
package com.pridalio.android.gamebase.base.ui

import android.content.Context
import android.widget.Toast

object SimpleToast {
    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    fun showToast(context: Context, message: String, duration: Int) {
        Toast.makeText(context, message, duration).show()
    }
}
