/*
 * Turns a message into its uplink text form by Base64-encoding its UTF-8 bytes.
 */
package crypto

import java.util.Base64

/**
 * Text form of an uplink message: standard Base64, with padding and no line breaks, of the UTF-8
 * bytes.
 */
object ChunkLayout {
    fun encode(message: String): String = Base64.getEncoder().encodeToString(message.toByteArray(Charsets.UTF_8))
}
