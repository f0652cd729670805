/*
 * Wraps raw message bytes with their descriptor and prints the bytes as hex.
 */
package com.amazon.sidewalk.message

/**
 * Represents a message (byte array)
 */
public class SidewalkMessage(public val message: ByteArray, public val descriptor: MessageDescriptor) {
    override fun toString(): String {
        // Each byte becomes two lowercase hex digits with no separator, so the bytes 0x0A and -1
        // print as 0aff.
        val formattedMessage = message.joinToString(separator = "") { "%02x".format(it) }
        return "descriptor=$descriptor, message=$formattedMessage"
    }
}
