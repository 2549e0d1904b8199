package com.pridalio.android.gamebase.contact

/**
 * The launching csType: NONE is the default customer service page; any other value is NOT_DEFINED.
 */
enum class ContactUrlType {
    /**
     * Only NONE opens the default page; other csType values are NOT_DEFINED.
     */
    NONE,
    NOT_DEFINED
}
