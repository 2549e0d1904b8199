package com.pridalio.android.gamebase.contact

/**
 * What the game adds to the customer service URL: the user name shown there, a path appended to the
 * launching URL, and extra data sent as JSON.
 */
class ContactConfiguration(
    val userName: String? = null,
    val additionalURL: String? = null,
    val extraData: Map<String, String>? = null
)
