package com.pridalio.android.gamebase.base.validation

/**
 * Told of every failed parameter check of ValidationUtil and ValidateUtil. The exception was made
 * in the check, so frame 1 of its stack trace is the caller that passed the bad value.
 */
abstract class ValidateDecorator {
    abstract fun validate(exception: Exception)

    companion object {
        // Volatile, so a registration made on one thread is seen by checks on other threads.
        @Volatile
        private var decorator: ValidateDecorator? = null

        /**
         * The one decorator told of failures; null stops telling.
         */
        @JvmStatic
        fun register(decorator: ValidateDecorator?) {
            this.decorator = decorator
        }

        @JvmStatic
        fun notifyFailure(exception: Exception) {
            // With no decorator registered, a failure is reported nowhere, but the check still
            // throws or returns its error.
            decorator?.validate(exception)
        }
    }
}
