/*
 * Packs bits most-significant-first into a one-byte buffer and passes each full byte to the
 * wrapped sink; writeByte, writeShort and writeInt send big-endian bytes after first emitting any
 * partial byte.
 */
package app.io

class BitSink(private val sink: ByteSink) : ByteSink {
    private val buffer = ByteArray(1)
    private var bitCount = 0

    fun writeBit(bit: Int) {
        if (bitCount == 0) {
            buffer[0] = 0
        }

        // Clears bit 7-bitCount, then sets it from the low bit of bit, so the third call (bitCount
        // 2) writes mask 0x20.
        buffer[0] = (buffer[0].toInt().and(0xFF).and((1 shl (7 - bitCount)).inv()) or
                ((bit and 0x1) shl (7 - bitCount))).toByte()
        if (++bitCount == 8) {
            bitCount = 0
            emit(buffer)
        }
    }

    fun writeBits(value: Int, count: Int) {
        // Writes the low count bits of value from the highest down; value 5 with count 3 gives 1,
        // 0, 1.
        require(count <= Int.SIZE_BITS) { "count" }
        (0 until count).forEach { index ->
            writeBit(value shr (count - 1 - index))
        }
    }

    fun writeByte(value: Int) {
        // A partial byte goes out with its unwritten low bits zero, since the buffer was cleared
        // when its first bit was written.
        if (bitCount > 0) {
            bitCount = 0
            emit(buffer)
        }
        buffer[0] = value.and(0xFF).toByte()
        emit(buffer)
    }

    fun writeShort(value: Int) {
        writeByte(value.and(0xFF00) shr 8)
        writeByte(value.and(0xFF))
    }

    fun writeInt(value: Int) {
        writeByte(value shr 24)
        writeByte(value shr 16)
        writeByte(value shr 8)
        writeByte(value)
    }

    fun writeUnsignedInt(value: UInt) {
        writeByte((value shr 24).toInt())
        writeByte((value shr 16).toInt())
        writeByte((value shr 8).toInt())
        writeByte(value.toInt())
    }

    fun emit(data: ByteArray) {
        sink.write(data, data.size)
    }

    override fun write(buffer: ByteArray, count: Int) {
        sink.write(buffer, count)
    }

    override fun flush() {
        if (bitCount > 0) {
            bitCount = 0
            emit(buffer)
        }
        sink.flush()
    }
}
