/*
 * Turns passwords into AES SecretKeySpecs: a single SHA-256 hash for the base key, or PBKDF2 with
 * a salt for per-message keys. Failures are logged and surface as null rather than thrown.
 */
package com.pridalio.android.gamebase.base.crypto

import android.os.Build
import com.pridalio.android.gamebase.base.log.Logger
import java.security.MessageDigest
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object KeyDerivation {
    fun deriveKey(password: CharArray?, salt: ByteArray?): SecretKey? {
        return pbkdf2Key(password, salt)
    }

    fun deriveKeyFromPassword(password: String?): SecretKey? {
        return sha256Key(password)
    }

    /**
     * The 32-byte digest of the UTF-8 password is the key; a null password throws inside the try
     * and yields null.
     */
    private fun sha256Key(password: String?): SecretKey? {
        try {
            val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
            messageDigest.update(password!!.toByteArray(charset("UTF-8")))

            return SecretKeySpec(messageDigest.digest(), "AES")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun pbkdf2Key(password: CharArray?, salt: ByteArray?): SecretKey? {
        // A null or empty password or salt gives null before any factory lookup.
        if (password == null || password.isEmpty() || salt == null || salt.isEmpty()) return null
        try {
            // The PBKDF2 algorithm name is chosen by API level, with 19 and above using the
            // And8bit variant.
            val factory: SecretKeyFactory = if (Build.VERSION.SDK_INT >= 19) {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit")
            } else {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            }
            // 1000 iterations and a 128-bit length give a 16-byte key.
            val spec = PBEKeySpec(password, salt, 1000, 128)
            // The inner catch covers secret generation; the outer one covers a missing factory
            // algorithm.
            try {
                val key = factory.generateSecret(spec)
                val keyBytes = key.encoded

                return SecretKeySpec(keyBytes, "AES")
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.w("AESCipher", "Exception : ${e.message}")
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("AESCipher", "Exception : ${e.message}")
        }
        return null
    }
}
