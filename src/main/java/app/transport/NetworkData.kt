/*
 * Encodes and parses the network data block of an ASL packet: a kind nibble, a length nibble or an
 * escaped short, then header and payload bytes. Encoding happens once and is cached. Parsing picks
 * the header layout from the kind: 0 has no header, 1 has two bytes, 2 has four bytes plus data.
 * The payload is read starting with a mark byte.
 */
package app.transport

import app.io.BitSink
import app.io.ByteArraySink
import app.io.SuspendingBitReader

/**
 * Encoded as a 4-bit kind, a length field, then the header and payload bytes.
 */
class NetworkData(
    val header: PayloadSection,
    val payload: ByteArray
) {

    // Encoded once on first use and cached afterwards
    private val encoded: ByteArray by lazy {
        val sink = ByteArraySink()
        val bits = BitSink(sink)
        val encodedHeaderBytes = header.encode()
        // Example: a 2-byte header and 25-byte payload give 27, so the nibble is 14. A total of 30
        // would exceed 28 and use the escape and short.
        val headerAndPayloadLength = encodedHeaderBytes.size + payload.size
        val headerAndPayloadLengthIsEven = headerAndPayloadLength % 2 == 0

        // With no header or payload bytes nothing is written, so encode returns an empty array.
        if (encodedHeaderBytes.isNotEmpty() || payload.isNotEmpty()) {
            // DataType
            bits.writeBits(header.kind, 4)

            // HeaderAndPayloadLength
            if (headerAndPayloadLength > 28) {
                // Nibble 15 is the escape: the full byte length follows as a short. Up to 28 bytes
                // the rounded length stays at or below 14.
                bits.writeBits(15, 4)
                bits.writeShort(headerAndPayloadLength)
            } else {
                // Length is counted in 2-byte units, rounded up: 5 bytes gives 3.
                val lengthUnits = if (headerAndPayloadLengthIsEven) (headerAndPayloadLength / 2) else ((headerAndPayloadLength + 1) / 2)
                bits.writeBits(lengthUnits, 4)
            }

            // The two nibbles, plus the short when escaped, fill whole bytes, so the header and
            // payload start byte aligned.
            bits.emit(encodedHeaderBytes)
            bits.emit(payload)
            // Flushed before sink.data is read, so no pending bits are left out.
            bits.flush()
        }

        sink.data
    }

    fun encode(): ByteArray = encoded

    class Parser {

        suspend fun parseFrame(source: SuspendingBitReader): NetworkData {
            val type = source.readBits(4)
            val lengthNibble = source.readBits(4)
            // Nibble values other than 15 are doubled, so an odd encoded length reads back one
            // byte longer.
            val payloadLength = if (lengthNibble != 0x0F) lengthNibble * 2 else source.readShort()

            return when (type) {
                0x00 -> {
                    NetworkData(EmptySection, readBytes(source, payloadLength))
                }
                0x01 -> {
                    // The two header bytes are part of the counted length, so 2 is taken off
                    // before the payload.
                    val c1 = source.readUnsignedByte()
                    val c2 = source.readUnsignedByte()
                    val header = PairSection(c1, c2)
                    NetworkData(header, readBytes(source, payloadLength - 2))
                }
                0x02 -> {
                    val c1 = source.readUnsignedByte()
                    val c2 = source.readUnsignedByte()
                    val c3 = source.readUnsignedByte()
                    val c4 = source.readUnsignedByte()
                    // Only type 0x01 requests 2 data bytes; every other type requests 6.
                    val maxLength = if (c4 == 0x01) 2 else 6
                    val data = source.readByteArray(maxLength)
                    // The payload is what remains of the counted length after the four header
                    // bytes and the data. With a length of 14 and c4 equal to 1, 8 payload bytes
                    // are read.
                    NetworkData(TimingSection(c1, c2, c3, DataBlock(c4, data)), readBytes(source, payloadLength - 4 - data.size))
                }
                else -> throw RuntimeException("Reserved Network Data Format")
            }
        }

        private suspend fun readBytes(source: SuspendingBitReader, n: Int): ByteArray {
            // A payload must hold at least its mark byte, so lengths below 1 are rejected.
            if (n < 1) throw RuntimeException("Invalid payload length: $n")
            val mark = source.readUnsignedByte()

            // A leading 0xFE counts as two bytes of n, so one fewer byte follows it; the mark
            // stays in the result.
            val remaining = if (mark != 0xFE) n - 1 else n - 2
            if (remaining < 0) throw RuntimeException("Invalid payload length: $n")

            // Example: n of 6 with a mark of 0xFE reads 4 more bytes and returns 5. Any other mark
            // reads 5 and returns 6.
            return byteArrayOf(mark.toByte()) + source.readByteArray(remaining)
        }
    }

    companion object {
        /**
         * A single Parser shared by all callers. It keeps no state of its own.
         */
        val parser = Parser()
    }

}
