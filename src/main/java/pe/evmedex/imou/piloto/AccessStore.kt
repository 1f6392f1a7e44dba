/*
 * Keeps the code in private shared preferences, encrypted with AES-GCM under a Keystore key with a
 * fixed alias. save encrypts and writes, and load reads and decrypts. Both get the key from key(),
 * which creates it on first use.
 */
package pe.evmedex.imou.piloto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AccessStore(context: Context) {
    private val preferences = context.getSharedPreferences("pilot-access", Context.MODE_PRIVATE)
    private val alias = "casa-directo-local-v1"

    fun save(code: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key())
        }
        // Stored as IV followed by the ciphertext.
        val encrypted = cipher.iv + cipher.doFinal(code.trim().toByteArray())
        preferences.edit().putString("access", Base64.getEncoder().encodeToString(encrypted)).apply()
    }

    fun load(): String? {
        val encoded = preferences.getString("access", null) ?: return null
        return try {
            val value = Base64.getDecoder().decode(encoded)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The IV is read back as the first 12 bytes, the layout save writes, and the tag
                // length is 128 bits.
                init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, value, 0, 12))
            }
            String(cipher.doFinal(value, 12, value.size - 12))
        } catch (e: Exception) {
            // Deleting the unreadable entry lets later loads return null at once instead of
            // failing on the same data again.
            clear()
            null
        }
    }

    fun clear() {
        preferences.edit().remove("access").apply()
    }

    /**
     * Returns the key already stored under the alias, so the same key is used across restarts; a
     * new one is made only when none exists.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }
}
