package crypto

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/*
*  Wrapper around Java's AES/GCM/NoPadding cipher.
*
*  For authenticated encryption of data with AAD.
*  Sidewalk defaults: GCM tag is 32 bits.
*/

class AesGcmCipher(
    val tagLengthBits: Int = 32,
) {
    /**
     * Returns (cipherText, authTag) split apart; doFinal appends a tag of tagLengthBits / 8 bytes,
     * e.g. 4 bytes at the default 32.
     */
    fun encrypt(
        key: ByteArray,
        iv: ByteArray,
        aad: ByteArray,
        plainText: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val secretKey = SecretKeySpec(key, "AES")
            val spec = GCMParameterSpec(tagLengthBits, iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
            cipher.updateAAD(aad)
            val encryptedBytes = cipher.doFinal(plainText)

            // Split the encrypted data and the auth tag
            val tagLengthBytes = tagLengthBits / 8
            // With 10 plaintext bytes and a 4-byte tag, doFinal yields 14 bytes: 0..9 are
            // cipherText, 10..13 the tag.
            val cipherText = encryptedBytes.copyOfRange(0, encryptedBytes.size - tagLengthBytes)
            val authTag = encryptedBytes.copyOfRange(encryptedBytes.size - tagLengthBytes, encryptedBytes.size)
            return cipherText to authTag
        } finally {
            System.gc()
        }
    }

    fun decrypt(
        key: ByteArray,
        iv: ByteArray,
        aad: ByteArray,
        cipherText: ByteArray,
        authTag: ByteArray,
    ): ByteArray {
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val secretKey = SecretKeySpec(key, "AES")
            val spec = GCMParameterSpec(tagLengthBits, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            cipher.updateAAD(aad)
            // The cipher expects the tag after the ciphertext; if tag, key, IV or AAD differ from
            // encryption, doFinal throws AEADBadTagException.
            return cipher.doFinal(cipherText + authTag)
        } finally {
            System.gc()
        }
    }

    companion object {
        // Each call gets its own Cipher, so the send path and the dispatcher loop never share one.
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
