package com.pridalio.android.gamebase.base.push

import com.pridalio.android.gamebase.base.ProviderCreateException
import com.pridalio.android.gamebase.base.util.StringUtil
import java.util.Locale

/**
 * Creates the pushable of a push type from its plugin class: the type "FCM" is served by
 * com.pridalio.android.gamebase.push.fcm.PushFcm.
 */
object PushProvider {
    /**
     * The push types; each constant is a type name.
     */
    object Type {
        const val FCM = "FCM"
    }

    @JvmStatic
    @Throws(ProviderCreateException::class)
    fun newToastPushable(type: String): GamebaseToastPushable {
        // Locale.ROOT keeps the class name stable under locales such as Turkish, where 'I' lowers
        // to a dotless i.
        val lowerType = type.lowercase(Locale.ROOT)
        // "FCM", "Fcm" and "fcm" all give package fcm and class PushFcm, so the case of the type
        // is ignored.
        val className = "com.pridalio.android.gamebase.push.$lowerType.Push" + StringUtil.capitalize(lowerType)
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance() as GamebaseToastPushable
        } catch (e: Exception) {
            throw ProviderCreateException("The pushable '$className' of the push type '$type' could not be created", e)
        }
    }
}
