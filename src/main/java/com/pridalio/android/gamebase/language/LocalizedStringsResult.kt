/*
 * Pairs a LocalizedStringContainer with a SUCCESS or FAIL status and an optional exception, and is
 * built only through the Factory functions. The container variants keep the given container, or
 * use an empty one when it is null. The string variants start from an empty container and parse
 * the raw JSON into it, so a failure can still carry strings.
 */
package com.pridalio.android.gamebase.language

class LocalizedStringsResult private constructor(
    gamebaseLocalizedStringContainer: LocalizedStringContainer?, val status: Status, val exception: Exception? = null
) {
    val container: LocalizedStringContainer

    private constructor(localizedStringsRaw: String?, status: Status, exception: Exception? = null) : this(
        null as LocalizedStringContainer?,
        status,
        exception
    ) {
        // The primary constructor's init has already set container to a new empty one. Parse
        // errors leave it empty without changing status, and
        // successWithString("{\"en\":{\"ok\":\"OK\"}}") yields isSuccess true with one language.
        if (localizedStringsRaw != null) {
            container.loadFromJson(localizedStringsRaw)
        }
    }

    val isSuccess: Boolean
        get() = status === Status.SUCCESS

    enum class Status {
        SUCCESS,
        FAIL
    }

    init {
        container = gamebaseLocalizedStringContainer ?: LocalizedStringContainer()
    }

    companion object Factory {
        fun successWithContainer(gamebaseLocalizedStringContainer: LocalizedStringContainer): LocalizedStringsResult {
            return LocalizedStringsResult(gamebaseLocalizedStringContainer, Status.SUCCESS)
        }

        fun failWithContainer(
            gamebaseLocalizedStringContainer: LocalizedStringContainer?,
            exception: Exception? = null
        ): LocalizedStringsResult {
            return LocalizedStringsResult(gamebaseLocalizedStringContainer, Status.FAIL, exception)
        }

        fun successWithString(localizedStringsRaw: String): LocalizedStringsResult {
            return LocalizedStringsResult(localizedStringsRaw, Status.SUCCESS)
        }

        fun failWithString(localizedStringsRaw: String?, exception: Exception? = null): LocalizedStringsResult {
            return LocalizedStringsResult(localizedStringsRaw, Status.FAIL, exception)
        }
    }
}
