package com.pridalio.android.gamebase.base

/**
 * Builds [GamebaseException]s from a domain and one of the error codes the modules pass, and
 * tells the kinds of error apart.
 */
object GamebaseError {
    const val INVALID_PARAMETER = 3
    const val USER_CANCELED = 3001
    const val AUTH_EXTERNAL_LIBRARY_ERROR = 3009
    const val EXTERNAL_LIBRARY_ERROR = 6048

    /**
     * Codes without their own text read "Gamebase error(<code>).", so 42 gives "Gamebase
     * error(42).".
     */
    private fun describe(code: Int): String = when (code) {
        1 -> "Gamebase is not initialized."
        2 -> "Not logged in."
        INVALID_PARAMETER -> "Invalid parameter."
        101 -> "The server did not respond in time."
        USER_CANCELED -> "Canceled by the user."
        AUTH_EXTERNAL_LIBRARY_ERROR, EXTERNAL_LIBRARY_ERROR -> "External library error."
        else -> "Gamebase error($code)."
    }

    @JvmStatic
    @JvmOverloads
    fun newError(domain: String, code: Int, cause: Throwable? = null): GamebaseException {
        return GamebaseException(domain, code, describe(code), cause)
    }

    /**
     * The message is the code's description followed by [appendMessage].
     */
    @JvmStatic
    @JvmOverloads
    fun newErrorWithAppendMessage(
        domain: String,
        code: Int,
        appendMessage: String?,
        cause: Throwable? = null
    ): GamebaseException {
        // A null appendMessage is written as the word null: code 3 gives "Invalid parameter.
        // null".
        return GamebaseException(domain, code, "${describe(code)} $appendMessage", cause)
    }

    /**
     * A null exception counts as neither canceled nor an external library error.
     */
    @JvmStatic
    fun isCanceled(exception: GamebaseException?): Boolean = exception?.code == USER_CANCELED

    /**
     * An error raised by a library the SDK wraps (the log SDK, an IdP's client library).
     */
    @JvmStatic
    fun isExternalLibraryError(exception: GamebaseException?): Boolean =
        exception?.code == EXTERNAL_LIBRARY_ERROR || exception?.code == AUTH_EXTERNAL_LIBRARY_ERROR
}
