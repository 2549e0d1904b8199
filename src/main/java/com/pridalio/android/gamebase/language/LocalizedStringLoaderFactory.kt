/*
 * Maps each GamebaseStringSourceType to its loader. RAW returns the single RawStringLoader
 * instance, while FILE and NETWORK build a new loader on each call. createLoaderFromPair chooses
 * only by the pair's first element and does not read its string.
 */
package com.pridalio.android.gamebase.language

class LocalizedStringLoaderFactory {
    companion object {
        fun createLoader(sourceType: GamebaseStringSourceType): LocalizedStringLoader {
            return when (sourceType) {
                GamebaseStringSourceType.RAW -> RawStringLoader
                GamebaseStringSourceType.FILE -> FileStringLoader()
                GamebaseStringSourceType.NETWORK -> NetworkStringLoader()
            }
        }

        fun createLoaderFromPair(sourcePair: Pair<GamebaseStringSourceType, String>): LocalizedStringLoader {
            return when (sourcePair.first) {
                GamebaseStringSourceType.NETWORK -> NetworkStringLoader()
                GamebaseStringSourceType.FILE -> FileStringLoader()
                GamebaseStringSourceType.RAW -> RawStringLoader
            }
        }
    }
}
