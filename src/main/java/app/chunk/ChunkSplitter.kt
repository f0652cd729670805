/*
 * Splits a byte array into blocks of at most chunkSize bytes, cuts each block into packets, and
 * reads such packet groups back from a bit reader. encode walks the blocks, giving each one a
 * 4-bit transaction id from nextTransactionId, which persists across calls. The first packet of a
 * block carries the block's total length, and later packets carry 4-bit sequence numbers.
 * readGroup reads that first packet, then reads tagged or plain packets until their payloads cover
 * the total length; it returns null on a timeout or an empty continuation payload.
 */
package app.chunk

import app.constants.AlexaUuids
import app.io.SuspendingBitReader
import errors2.TransportDecodingError
import kotlin.math.min
import kotlinx.coroutines.withTimeoutOrNull

class ChunkSplitter(maxLength: Int, private val chunkSize: Int) {
    /**
     * Payload room per packet: the first packet loses 6 bytes, matching the header bytes readBlock
     * consumes, and later packets lose 3, matching readTagged.
     */
    private val primaryLimit = maxLength - 6
    private val fallbackLimit = maxLength - 3
    private var nextTransactionId = 0

    suspend fun encode(bytes: ByteArray): List<ByteArray> = bytes.packets().flatMap { seq -> seq.packets.map { it.encode() } }

    private fun ByteArray.packets(): List<PacketSequence> {
        val groups = mutableListOf<PacketSequence>()
        var offset = 0
        var keepGoing = isNotEmpty()
        while (keepGoing) {
            val blockOffset = offset
            // Takes up to chunkSize bytes per block, for example size 10 with chunkSize 4 gives
            // blocks of 4, 4 and 2 bytes.
            offset += min(chunkSize, size - offset)
            val packets = copyOfRange(blockOffset, offset).packets(nextTransactionId)
            groups += PacketSequence(packets)
            // The transaction id is a 4-bit counter kept across calls
            nextTransactionId++
            if (nextTransactionId > 15) {
                nextTransactionId = 0
            }
            keepGoing = offset < size
        }
        return groups
    }

    private fun ByteArray.packets(transactionId: Int): List<Packet> {
        val packets = mutableListOf<Packet>()
        var offset = 0
        var sequenceNumber = 0
        var currentPacketType: ChunkKind = ChunkKind.Full
        var keepGoing = size > 0
        while (keepGoing) {
            val start = offset
            // With maxLength 20 (limits 14 and 17), a 40-byte block becomes a Full packet of 14
            // bytes, a Tagged packet of 17 and a Plain packet of 9.
            offset += min(if (currentPacketType == ChunkKind.Full) primaryLimit else fallbackLimit, size - offset)
            val data = copyOfRange(start, offset)
            val packet = when (currentPacketType) {
                ChunkKind.Full -> TotalLengthPacket(StreamId.Error, transactionId, sequenceNumber, data, size)
                ChunkKind.Tagged -> DataPacket(StreamId.Error, transactionId, sequenceNumber, data)
                ChunkKind.Plain -> ControlPacket(StreamId.Error, transactionId, sequenceNumber, data)
            }
            packets += packet
            // The sequence number is a 4-bit counter
            sequenceNumber++
            if (sequenceNumber > 15) {
                sequenceNumber = 0
            }
            keepGoing = offset < size
            // Picks the kind of the next packet: Plain once the rest fits in one packet, so Plain
            // marks a block's last packet and Tagged marks a middle one.
            currentPacketType = if (size - offset <= fallbackLimit) {
                ChunkKind.Plain
            } else {
                ChunkKind.Tagged
            }
        }
        return packets.toList()
    }

    suspend fun readGroup(reader: SuspendingBitReader): PacketSequence? {
        val packets = mutableListOf<Packet>()
        // A timeout on any packet drops the whole group and returns null.
        val initPacket = withTimeoutOrNull(AlexaUuids.responseTimeoutMillis) { readBlock(reader) } ?: return null
        packets += initPacket
        // Bytes still owed to the block, for example a total length of 40 with a first payload of
        // 14 leaves 26.
        var remaining = initPacket.totalLength - initPacket.payload.size
        when {
            remaining == 0 -> return PacketSequence(
                packets,
            )
        }
        while (remaining > 0) {
            val packet = withTimeoutOrNull(AlexaUuids.responseTimeoutMillis) { readTagged(reader) } ?: return null
            // An empty payload would never reduce remaining, so the loop could not end; the group
            // is abandoned instead.
            if (packet.payload.isEmpty()) {
                return null
            }
            packets += packet
            remaining -= packet.payload.size
        }
        return PacketSequence(packets)
    }

    private suspend fun readBlock(reader: SuspendingBitReader): TotalLengthPacket {
        val streamId = StreamId.fromValue(reader.readBits(4))
        val transactionId = reader.readBits(4)
        val packetSequence = reader.readBits(4)
        val packetType = ChunkKind.fromValue(reader.readBits(2))
        if (packetType !is ChunkKind.Full) {
            throw TransportDecodingError.InvalidPacketType(packetType.value)
        }
        // Skips two flag bits and one byte that this reader does not use.
        reader.readBit()
        reader.readBit()
        reader.readByte()
        // Masks to an unsigned 16-bit length in the range 0 to 65535.
        val totalLength = reader.readShort() and 0xFFFF
        val payloadSize = reader.readByte() and 0xFF
        val payload = reader.readByteArray(payloadSize)
        return TotalLengthPacket(
            streamId = streamId,
            transactionId = transactionId,
            sequence = packetSequence,
            payload = payload,
            totalLength = totalLength,
        )
    }

    private suspend fun readTagged(reader: SuspendingBitReader): Packet {
        val streamId = StreamId.fromValue(reader.readBits(4))
        val transactionId = reader.readBits(4)
        val packetSequence = reader.readBits(4)
        val packetType = ChunkKind.fromValue(reader.readBits(2))
        // Continuation packets may be either middle (Tagged) or last (Plain).
        if (packetType !is ChunkKind.Tagged && packetType !is ChunkKind.Plain) {
            throw TransportDecodingError.InvalidPacketType(packetType.value)
        }
        reader.readBit()
        reader.readBit()
        val payloadSize = reader.readByte() and 0xFF
        val payload = reader.readByteArray(payloadSize)
        // Because of the check above, any non-Tagged packet here is Plain.
        return when (packetType) {
            ChunkKind.Tagged -> DataPacket(
                streamId,
                transactionId,
                packetSequence,
                payload,
            )
            else -> ControlPacket(
                streamId,
                transactionId,
                packetSequence,
                payload,
            )
        }
    }
}
