package com.pridalio.android.gamebase.analytics.data

import com.pridalio.android.gamebase.base.ValueObject

/**
 * The user data used in the game.
 */
class GameUserData(
    /**
     * User current level
     */
    var userLevel: Int
) : ValueObject() {
    /**
     * Channel ID the user has access to
     */
    var channelId: String? = null

    /**
     * User's current character ID
     */
    var characterId: String? = null

    /**
     * User's current class ID
     */
    var classId: String? = null

    /**
     * Update with up-to-date user data information.
     *
     * @param userData updated user data
     */
    fun mergeWith(userData: GameUserData) {
        // The level is always overwritten, even with zero, while the optional IDs below keep their
        // old value when the update leaves them null or empty.
        userLevel = userData.userLevel

        if (!userData.channelId.isNullOrEmpty()) {
            channelId = userData.channelId
        }

        if (!userData.characterId.isNullOrEmpty()) {
            characterId = userData.characterId
        }

        if (!userData.classId.isNullOrEmpty()) {
            classId = userData.classId
        }
    }

    /**
     * Returns a map of user data to deliver
     */
    fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()

        map["userLevel"] = userLevel
        // Null or empty IDs are left out of the map, so a receiver sees only set keys; userLevel
        // is always present.
        if (!channelId.isNullOrEmpty()) {
            map["channelId"] = channelId!!
        }
        if (!characterId.isNullOrEmpty()) {
            map["characterId"] = characterId!!
        }
        if (!classId.isNullOrEmpty()) {
            map["classId"] = classId!!
        }

        return map
    }
}
