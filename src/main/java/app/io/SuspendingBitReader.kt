/*
 * Decodes a ByteSource stream as big-endian integers, byte arrays or single bits taken most
 * significant first. Bit reads keep one buffered byte and a position in it; every byte-level read
 * clears that position, and the typed readers turn a negative count into EOFException.
 */
package app.io

import java.io.EOFException

class SuspendingBitReader(private val source: ByteSource) : ByteSource {
    private val buffer = ByteArray(1)
    private var bitIndex = 0

    suspend fun readBit(): Int {
        if (bitIndex == 8 || bitIndex == 0) {
            // Refills the buffer; reading through this reader resets bitIndex to 0
            readUnsignedByte()
        }
        // Bits come out most significant first, so byte 0xA0 yields 1, 0, 1, 0 on successive
        // calls.
        val index = bitIndex++
        return buffer[0].toUByte().toInt() shr (7 - index) and 0x01
    }

    suspend fun readBits(count: Int): Int {
        var value = 0
        // Earlier bits land higher, so readBits(3) over byte 0xA0 gives 0b101 = 5.
        repeat(count) { value = value shl 1 or readBit() }
        return value
    }

    suspend fun readByte(): Int {
        read(buffer).checkNotEof()
        return buffer[0].toInt()
    }

    suspend fun readUnsignedByte(): Int {
        read(buffer).checkNotEof()
        return buffer[0].toUByte().toInt()
    }

    suspend fun readByteArray(size: Int): ByteArray {
        val result = ByteArray(size)
        var remaining = size

        while (remaining > 0) {
            val index = size - remaining
            // A read may fill less than asked, so the offset advances until all size bytes arrive.
            val read = read(result, index, remaining)

            read.checkNotEof()
            remaining -= read
        }

        return result
    }

    /**
     * Operands evaluate left to right, so bytes 01 02 03 give 0x010203.
     */
    suspend fun readMedium(): Int =
        (readUnsignedByte() shl 16) or
                (readUnsignedByte() shl 8) or
                (readUnsignedByte())

    suspend fun readInt(): Int =
        (readUnsignedByte() shl 24) or
                (readUnsignedByte() shl 16) or
                (readUnsignedByte() shl 8) or
                (readUnsignedByte())

    suspend fun readShort(): Int =
        (readUnsignedByte() shl 8) or readUnsignedByte()

    suspend fun read(bytes: ByteArray): Int = read(bytes, 0, bytes.size)

    override suspend fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        // Any byte-level read discards the partially consumed bit buffer
        bitIndex = 0
        // A null from the source becomes -1, the value checkNotEof rejects.
        return source.read(bytes, offset, length) ?: -1
    }

    private fun Int.checkNotEof() {
        if (this < 0) {
            throw EOFException("Expected a data found end of stream")
        }
    }
}
