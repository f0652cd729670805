package encoding

import app.io.BitSink
import app.io.ByteArraySink
import app.io.SuspendingBitReader

// The first two bits select how many bits the count itself takes.
suspend fun SuspendingBitReader.readCount(): Int {
    when (readBits(2)) {
        0 -> throw RuntimeException("Invalid sequence size: 0b00")
        1 -> return readBits(6)
        2 -> return readBits(14)
    }
    // Prefix 0b11 falls through to here, so the count is 22 bits wide (up to 4194303).
    return readBits(22)
}

fun encodeToBytes(value: Int): ByteArray {
    val sink = ByteArraySink()
    val writer = BitSink(sink)
    writer.writeInt(value)
    // Flush before reading the sink data so that buffered bits are written out.
    writer.flush()
    return sink.data
}

// Counterpart of readCount: the smallest of the 6, 14 and 22-bit forms that holds value.
fun BitSink.writeCount(value: Int) {
    when {
        value <= 0x3F -> { writeBits(1, 2); writeBits(value, 6) }
        value <= 0x3FFF -> { writeBits(2, 2); writeBits(value, 14) }
        else -> { writeBits(3, 2); writeBits(value, 22) }
    }
}
