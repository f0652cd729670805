package app.secure

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.constants.ByteFormatter
import errors2.StorageError
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * Keeps ciphertext and its IV as hex text in a preferences DataStore under "<alias>.iv" and
 * "<alias>.data"; the AES key itself stays in the Android key store under the alias.
 */
class SecureStore(val context: Context) {

    suspend fun encrypt(keyAlias: String, byteArray: ByteArray): ByteArray {

        // A new key is generated under the alias on every call, so only the latest encrypted data
        // for that alias matches it.
        val secretKey: SecretKey = generateKey(keyAlias)
        // No IV is passed, so the cipher creates one; decryption needs this same 16-byte IV, so it
        // is saved.
        val (iv, encrypted) = synchronized(cipher) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            cipher.iv to cipher.doFinal(byteArray)
        }

        context.keyDataStore.edit {
            // Decrypt reads this back as two hex digits per byte, so 16 IV bytes become 32
            // characters.
            it[stringPreferencesKey(keyAlias.plus(KeyHelper.IV))] = iv.joinToString("", transform = ByteFormatter)
            // PKCS7 pads to whole 16-byte blocks, so 20 input bytes give 32 ciphertext bytes, or
            // 64 characters.
            it[stringPreferencesKey(keyAlias.plus(KeyHelper.DATA))] = encrypted.joinToString("", transform = ByteFormatter)
        }
        return encrypted
    }

    suspend fun decrypt(keyAlias: String): ByteArray {

        // Only the current snapshot is read. A missing IV or data entry throws inside the map
        // rather than yielding null.
        val (iv, encrypted) = context.keyDataStore.data.map {
            val iv = it[stringPreferencesKey(keyAlias.plus(KeyHelper.IV))] ?: throw StorageError.RetrieveFailure { Throwable("IV is not found by given keyAlias: $keyAlias") }
            val data = it[stringPreferencesKey(keyAlias.plus(KeyHelper.DATA))] ?: throw StorageError.RetrieveFailure { Throwable("Data is not found by given keyAlias: $keyAlias") }
            // Two characters per byte, so "0A" becomes 10.
            val ivByteArray = iv.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
            val dataByteArray = data.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
            ivByteArray to dataByteArray
        }.firstOrNull() ?: throw StorageError.RetrieveFailure { Throwable("IV/Data are not found by given keyAlias: $keyAlias") }

        // Throws if no key exists under the alias.
        val secretKeyEntry = keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
        val spec = IvParameterSpec(iv)
        return synchronized(cipher) {
            cipher.init(Cipher.DECRYPT_MODE, secretKeyEntry.secretKey, spec)
            cipher.doFinal(encrypted)
        }
    }

    /**
     * Helper to use delegation.
     * The data store delegate must be defined outside the instance as an extension on a Context,
     * so it is kept here together with the shared crypto primitives.
     */
    companion object KeyHelper {
        const val IV = ".iv"
        const val DATA = ".data"
        private const val DATA_STORE_NAME = "key_store_pref"
        private val Context.keyDataStore: DataStore<Preferences> by preferencesDataStore(
            name = DATA_STORE_NAME
        )

        /** The DataStore that holds every alias's IV and data for this context. */
        fun dataStore(context: Context): DataStore<Preferences> = context.keyDataStore

        /**
         * One Cipher serves every instance; each call holds its lock while it re-initialises and
         * uses it.
         */
        private val cipher: Cipher by lazy { Cipher.getInstance("AES/CBC/PKCS7Padding") }

        private val keyStore: KeyStore by lazy {
            // The Android key store must be loaded before entries can be read.
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        }

        private val keyGenerator: KeyGenerator by lazy { KeyGenerator.getInstance("AES", "AndroidKeyStore") }

        // Creates a new AES/CBC key under the given alias in the Android key store. The shared
        // generator is initialised and used by one caller at a time.
        @Synchronized
        private fun generateKey(keyAlias: String): SecretKey {
            val spec = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).run {
                setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                build()
            }
            keyGenerator.init(spec)
            return keyGenerator.generateKey()
        }
    }
}
