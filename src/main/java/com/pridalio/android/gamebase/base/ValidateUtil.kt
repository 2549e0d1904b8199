package com.pridalio.android.gamebase.base

import com.pridalio.android.gamebase.base.validation.ValidateDecorator

/**
 * Checks that throw IllegalArgumentException with the given message; the failure is told to the
 * registered [ValidateDecorator] first.
 */
object ValidateUtil {
    fun checkNotNull(value: Any?, message: String) {
        if (value == null) {
            // The decorator is told before the throw, so it sees the failure even when a caller
            // catches the exception.
            val exception = IllegalArgumentException(message)
            ValidateDecorator.notifyFailure(exception)
            throw exception
        }
    }

    fun checkNotNullOrEmpty(value: String?, message: String) {
        // An empty string fails like null, but a blank one such as " " passes.
        if (value.isNullOrEmpty()) {
            val exception = IllegalArgumentException(message)
            ValidateDecorator.notifyFailure(exception)
            throw exception
        }
    }
}
