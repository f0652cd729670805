/*
 * Serialises a tagged-kind packet with the same layout as the plain kind. Three four-bit ids come
 * first, then the two-bit kind code, two zero bits, a one-byte length and the raw payload. The
 * first result is kept in a field and returned as-is on every later call.
 */
package app.chunk

import app.constants.ByteFormatter
import app.io.BitSink
import app.io.ByteArraySink

class DataPacket(
    streamId: StreamId,
    transactionId: Int,
    sequence: Int,
    payload: ByteArray,
) : Packet(
        streamId,
        transactionId,
        sequence,
        type = ChunkKind.Tagged,
        payload,
    ) {
    var encoded: ByteArray? = null

    override fun encode(): ByteArray {
        // Any non-null value here, including one set from outside, skips encoding entirely.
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
        // ChunkKind.Tagged has value 1, so this two-bit field always holds 1 for this class.
        binaryWriter.writeBits(type.value, 2)
        binaryWriter.writeBit(0)
        binaryWriter.writeBit(0)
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
            |Packet Length=${payload.size}
            |payload=${payload.joinToString(separator = "", transform = ByteFormatter)}
        """.trimMargin()
}
