package com.priteren.juniorparent.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES/ECB/PKCS5Padding with a 128-bit key taken from the key string's UTF-8 bytes (zero-padded or
 * cut to 16); cipher text is Base64 without line breaks.
 */
object AESHelper {
    private fun cipher(mode: Int, key: String): Cipher {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(key.toByteArray(Charsets.UTF_8).copyOf(16), "AES"))
        return cipher
    }

    fun encrypt(text: String, key: String): String? {
        val bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Gives null for null or for text that doesn't decrypt with the key.
     */
    fun decrypt(text: String?, key: String): String? {
        if (text == null) return null
        return try {
            val bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP))
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }
}
