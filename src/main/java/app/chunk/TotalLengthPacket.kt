/*
 * Serialises a full-kind packet that carries the whole transaction length, unlike the plain and
 * tagged kinds. The header fields and two zero bits come first, then a zero byte, a two-byte total
 * length, a one-byte payload length and the payload. The encoded bytes are built once and cached.
 */
package app.chunk

import app.constants.ByteFormatter
import app.io.BitSink
import app.io.ByteArraySink

class TotalLengthPacket(
    streamId: StreamId,
    transactionId: Int,
    sequence: Int,
    payload: ByteArray,
    val totalLength: Int,
) : Packet(
        streamId,
        transactionId,
        sequence,
        type = ChunkKind.Full,
        payload,
    ) {
    var encoded: ByteArray? = null

    override fun encode(): ByteArray {
        if (encoded != null) {
            return encoded!!
        }

        val packet =
            ByteArraySink()

        val binaryWriter =
            BitSink(
                packet,
            )

        binaryWriter.writeBits(streamId.value, 4)
        binaryWriter.writeBits(transactionId, 4)
        binaryWriter.writeBits(sequence, 4)
        binaryWriter.writeBits(type.value, 2)
        binaryWriter.writeBit(0)
        binaryWriter.writeBit(0)
        // A zero byte sits where the other kinds put the payload length, and the real length
        // follows the total.
        binaryWriter.writeByte(0)

        // The total comes before the payload length, so readers find the header in the same order
        // this method writes it.
        binaryWriter.writeShort(totalLength)
        binaryWriter.writeByte(payload.size)
        binaryWriter.emit(payload)

        encoded = packet.data
        return encoded!!
    }

    override fun toString(): String =
        """
            |Stream Id=${streamId.value}
            |TRXN=$transactionId
            |SEQ=$sequence
            |Type=${type.value}
            |Total TRXN Length=$totalLength
            |Packet Length=${payload.size}
            |payload=${payload.joinToString(separator = "", transform = ByteFormatter)}
        """.trimMargin()
}
