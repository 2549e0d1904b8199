/*
 * Produces a Base64 string of a key's own bytes encrypted under that same key, which AesCipher
 * uses as a PBKDF2 password. Every step catches and logs its exception, so encoded ends up null
 * instead of throwing.
 */
package com.pridalio.android.gamebase.base.crypto

import android.util.Base64
import com.pridalio.android.gamebase.base.log.Logger
import javax.crypto.Cipher
import javax.crypto.SecretKey

class PasswordCipher(secretKey: SecretKey, transformation: String) {

    /**
     * Null when the transformation is unavailable; the !! in init then throws inside its try.
     */
    private val cipher: Cipher? = try {
        Cipher.getInstance(transformation)

    } catch (e: Exception) {
        e.printStackTrace()
        Logger.w("CipherPassword", "Exception : ${e.message}")
        null
    }

    val encoded: String?

    init {
        // 키를 자기 자신으로 암호화한 결과를 Base64 문자열로 만든다
        val encodedKey: ByteArray? = try {
            cipher!!.init(Cipher.ENCRYPT_MODE, secretKey)
            cipher.doFinal(secretKey.encoded)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("CipherPassword", "Exception : ${e.message}")
            null
        }

        encoded = try {
            Base64.encodeToString(encodedKey!!, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("CipherPassword", "Exception : ${e.message}")
            null
        }
    }
}
