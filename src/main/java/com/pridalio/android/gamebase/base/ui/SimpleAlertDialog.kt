/*
 * Builds and shows, in one call, an AlertDialog with a title, a message, and positive and negative
 * buttons. The dialog is not returned, so the caller cannot dismiss it later.
 */
package com.pridalio.android.gamebase.base.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * A two-button alert over the given activity.
 */
object SimpleAlertDialog {
    fun show(
        activity: Activity,
        title: String?,
        message: String?,
        positiveButtonText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeButtonText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        cancelable: Boolean
    ) {
        // With cancelable false, the back key and outside touches do not dismiss the dialog, so it
        // closes only through its buttons.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveButtonText, positiveListener)
            .setNegativeButton(negativeButtonText, negativeListener)
            .setCancelable(cancelable)
            .show()
    }
}
