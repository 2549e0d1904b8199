package com.pridalio.android.gamebase.language

/**
 * Where the Gamebase strings come from: RAW is the JSON text itself, FILE a raw resource name,
 * NETWORK an address whose body is the JSON.
 */
enum class GamebaseStringSourceType {
    RAW,
    FILE,
    /**
     * NETWORK blocks while it reads, so load it off the main thread.
     */
    NETWORK
}
