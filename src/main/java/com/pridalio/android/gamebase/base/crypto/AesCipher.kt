/*
 * Encrypts strings with AES under a per-call PBKDF2 key and decrypts Base64 records joined by a
 * separator. The password is hashed to a key, which PasswordCipher encrypts with itself; the
 * Base64 text of that result becomes the PBKDF2 password held in key. encrypt stores its fresh
 * salt and IV in the public fields, so callers must read them before the next encrypt call
 * replaces them.
 */
package com.pridalio.android.gamebase.base.crypto

import android.util.Base64
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

class AesCipher(
    password: String,
    val transformation: String
) {

    private val cipher = Cipher.getInstance(transformation)
    /**
     * Null when hashing or self-encryption fails.
     */
    private val key = KeyDerivation.deriveKeyFromPassword(password)?.let {
        val passwordCipher = PasswordCipher(it, "AES")
        passwordCipher.encoded?.toCharArray()
    }

    private val algorithm: String = "AES"
    val charsetName: String = "UTF-8"
    val separator: String = "]"

    var salt: ByteArray? = null
    var iv: ByteArray? = null

    fun decrypt(encodedData: String): ByteArray? {
        // 암호문, IV, 솔트가 각각 Base64로 인코딩되어 구분자로 이어진 형식
        val split = encodedData.split(separator)
        if (split.size < 3) {
            return null
        }

        val encrypted = Base64.decode(split[0], Base64.DEFAULT)
        val ivBytes = Base64.decode(split[1], Base64.DEFAULT)
        val salt = Base64.decode(split[2], Base64.DEFAULT)

        // A fresh Cipher keeps decrypt independent of the shared instance that encrypt
        // reinitialises.
        val cipher = Cipher.getInstance(transformation)
        val ivParameterSpec = IvParameterSpec(ivBytes)

        cipher.init(Cipher.DECRYPT_MODE, KeyDerivation.deriveKey(key, salt), ivParameterSpec)

        return cipher.doFinal(encrypted)
    }

    fun encrypt(plainText: String): ByteArray {
        val random = SecureRandom()

        salt = ByteArray(8)
        random.nextBytes(salt)
        val secretKey = KeyDerivation.deriveKey(key, salt)

        // IV length follows the transformation's block size, e.g. 16 bytes for an AES block mode.
        iv = ByteArray(cipher.blockSize)
        random.nextBytes(iv)
        val ivParameterSpec = IvParameterSpec(iv)

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec)
        val cipherText = cipher.doFinal(plainText.toByteArray(Charset.forName(charsetName)))

        return cipherText
    }
}
