/*
 * Decrypts Base64-encoded AES/CBC text with PKCS5 padding, using a key and IV fixed when the
 * instance is constructed.
 */
package com.veldavik.opsmobile.core.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CipherUtil {

    private val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")

    init {
        val aesKey = "YOUR_AES_KEY_PLACEHOLDER_32BYTES"
        val key = SecretKeySpec(aesKey.toByteArray(), "AES")
        val iv = IvParameterSpec("YOUR_IV_16_BYTES".toByteArray())
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
    }

    fun decryptDataDogApiKey(encodedText :String) :String {
        val cipherText = Base64.decode(encodedText, Base64.NO_WRAP)
        // doFinal resets the cipher to its initialized decrypt state, so one instance serves
        // repeated calls. Bad padding or a wrong block length throws.
        val decryptedString = cipher.doFinal(cipherText)
        return String(decryptedString)
    }
}
