package com.pridalio.android.gamebase.base

/**
 * A provider (for example, the pushable of a push type) could not be created.
 */
class ProviderCreateException(message: String?, cause: Throwable? = null) : Exception(message, cause)
