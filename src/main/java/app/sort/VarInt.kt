/*
 * Reads an integer field of 0 to 4 bytes back into an Int, choosing the read width from the array
 * length.
 */
package app.sort

import app.io.ByteArraySource
import app.io.SuspendingBitReader
import kotlinx.coroutines.runBlocking

/**
 * runBlocking blocks the calling thread until the suspending reader finishes; an empty array
 * yields 0, and more than 4 bytes throws.
 */
fun decodeVarInt(bytes: ByteArray) = runBlocking {
    with(SuspendingBitReader(ByteArraySource(bytes))) {
        when (bytes.size) {
            0 -> 0
            1 -> readUnsignedByte()
            2 -> readShort()
            3 -> readMedium()
            4 -> readInt()
            else -> throw RuntimeException("ByteArray size is longer than 4 bytes")
        }
    }
}
