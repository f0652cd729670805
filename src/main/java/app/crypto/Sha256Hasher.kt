/*
 * Returns the SHA-256 digest of a string as lowercase hex.
 */
package app.crypto

import java.security.MessageDigest

object Sha256Hasher {
    fun sha256Hex(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())

        var hex = ""
        for (b in digest) {
            // Each byte yields two digits, so the result has 64 characters.
            hex += "%02x".format(b)
        }
        return hex
    }
}
