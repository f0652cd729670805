/*
 * Builds a plain-kind packet and turns it into bytes: packed header fields, a one-byte payload
 * length, then the payload. The result is cached in a public field, so later encode calls return
 * that same array.
 */
package app.chunk

import app.constants.ByteFormatter
import app.io.BitSink
import app.io.ByteArraySink

class ControlPacket(
    streamId: StreamId,
    transactionId: Int,
    sequence: Int,
    payload: ByteArray,
) : Packet(
        streamId,
        transactionId,
        sequence,
        ChunkKind.Plain,
        payload,
    ) {
    var encoded: ByteArray? = null

    override fun encode(): ByteArray {
        // After the first encode, later changes to the payload array or to this field are what
        // later calls return; the packet is not re-encoded.
        if (encoded != null) {
            return encoded!!
        }

        val packet =
            ByteArraySink()

        val binaryWriter =
            BitSink(
                packet,
            )

        // Stream, transaction and sequence take four bits each, the kind two bits, and two zero
        // bits follow, which gives sixteen bits before the length byte.
        binaryWriter.writeBits(streamId.value, 4)
        binaryWriter.writeBits(transactionId, 4)
        binaryWriter.writeBits(sequence, 4)
        binaryWriter.writeBits(type.value, 2)
        binaryWriter.writeBit(0)
        binaryWriter.writeBit(0)
        // The payload size gets one byte here, ahead of the payload bytes themselves.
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
