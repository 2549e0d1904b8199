package com.pridalio.android.gamebase.base

/**
 * The store's purchase adapter could not be created or set up (for example, its module is absent).
 */
class PurchaseInitException(message: String?, cause: Throwable? = null) : Exception(message, cause)
