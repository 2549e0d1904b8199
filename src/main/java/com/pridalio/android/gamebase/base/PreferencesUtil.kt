/*
 * Reads and writes the SDK's settings, plain or encrypted, in one private SharedPreferences file.
 * initialize stores the preferences and the cipher password, and every getter and setter then
 * reaches the file through preferences(). Encrypted values go through a new AesCipher on each
 * call. The int helpers store their number as encrypted decimal text.
 */
package com.pridalio.android.gamebase.base

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.pridalio.android.gamebase.base.crypto.AesCipher

/**
 * The SDK's saved values in one SharedPreferences file. The encrypted ones are stored as
 * "ciphertext]iv]salt" (Base64) by [AesCipher], keyed by the app's package name.
 * [initialize] must run first; until then every call throws IllegalStateException.
 */
object PreferencesUtil {
    private const val PREFERENCES_NAME = "com.pridalio.android.gamebase.preferences"
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    /**
     * Volatile, so an instance set by initialize on one thread is seen by calls on other threads.
     */
    @Volatile
    private var sInstance: SharedPreferences? = null
    private var password: String = ""

    @JvmStatic
    fun initialize(context: Context) {
        password = context.packageName
        // The application context keeps the stored instance from holding on to an Activity.
        sInstance = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    private fun preferences(): SharedPreferences =
        sInstance ?: throw IllegalStateException("PreferencesUtil.sInstance == null")

    @JvmStatic
    fun getString(key: String, defValue: String?): String? = preferences().getString(key, defValue)

    /**
     * A null value removes the key.
     */
    @JvmStatic
    fun putString(key: String, value: String?) {
        // apply writes to disk in the background, while the new value can be read from memory at
        // once.
        preferences().edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getEncryptedString(key: String, defValue: String?): String? {
        val stored = preferences().getString(key, null) ?: return defValue
        // When decrypt gives null, defValue is returned, just as for a missing key.
        val decrypted = AesCipher(password, TRANSFORMATION).decrypt(stored) ?: return defValue
        return String(decrypted, Charsets.UTF_8)
    }

    /**
     * A null value removes the key.
     */
    @JvmStatic
    fun putEncryptedString(key: String, value: String?) {
        if (value == null) {
            remove(key)
            return
        }
        val cipher = AesCipher(password, TRANSFORMATION)
        val encrypted = cipher.encrypt(value)
        // The iv and salt of this encryption are stored with the ciphertext, in the order the
        // class comment gives.
        val stored = listOf(encrypted, cipher.iv!!, cipher.salt!!)
            .joinToString(cipher.separator) { Base64.encodeToString(it, Base64.NO_WRAP) }
        putString(key, stored)
    }

    @JvmStatic
    fun getEncryptedInt(key: String, defValue: Int): Int =
        getEncryptedString(key, null)?.toInt() ?: defValue

    @JvmStatic
    fun putEncryptedInt(key: String, value: Int) {
        putEncryptedString(key, value.toString())
    }

    @JvmStatic
    fun remove(key: String) {
        preferences().edit().remove(key).apply()
    }
}
