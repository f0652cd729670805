package app.transport

import app.constants.BoundedQueue
import app.constants.SequenceNumberGenerator
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import encoding.readCount
import errors2.SequenceError
import java.security.SecureRandom

// ─────────────────────────────────────────────────────────────────────────────
// Codec
// ─────────────────────────────────────────────────────────────────────────────

internal class AslCodec(
    private val logger: SidewalkLogging,
    private val sequenceNumber: SequenceNumberGenerator,
    private val queueConfig: QueueConfig
) {

    constructor(logger: SidewalkLogging, sequenceNumber: SequenceNumberGenerator) : this(logger, sequenceNumber, QueueConfig())

    /* Encode an outgoing packet */
    fun encode(
        respRequired: Boolean,
        sequence: Int? = null,
        operation: Operation,
        commandClass: Int,
        commandId: Int,
        data: ByteArray,
        networkData: PayloadSection = EmptySection
    ) = encode(respRequired, sequence, false, null, null, networkData, operation, commandClass, commandId, data)

    fun encode(
        respRequired: Boolean,
        sequence: Int?,
        timestampPresent: Boolean,
        optionalOption: Int?,
        optionalData: ByteArray?,
        networkData: PayloadSection,
        operation: Operation,
        commandClass: Int,
        commandId: Int,
        data: ByteArray
    ): ByteArray {
        val address = when {
            // The address takes a 6-bit code. A command class of at most 7 and a command id of at
            // most 3 pack into it directly, for example 2 and 1 give 17. The largest packed value
            // is 59, so codes 60 to 63 are free to mark wider fields that follow.
            commandClass <= 7 && commandId <= 3 -> (commandClass shl 3 or commandId).let { CommandAddress(it, commandClass, commandId) }
            // Escape codes set the width of each field: 60 is 4 bits, 61 is 8, 62 is 12 and 63 is
            // 16. Decode works this out as (code - 59) * 4.
            commandClass <= 15 && commandId <= 15 -> CommandAddress(60, commandClass, commandId)
            commandClass <= 255 && commandId <= 255 -> CommandAddress(61, commandClass, commandId)
            commandClass <= 4095 && commandId <= 4095 -> CommandAddress(62, commandClass, commandId)
            else -> CommandAddress(63, commandClass, commandId)
        }

        val encodedNetworkData = networkData.encode()
        val totalSize = data.size + encodedNetworkData.size

        val padding = when {
            // Padding never takes the total past 255 bytes. A body that already reaches 255 gets
            // none, unless it carries network data, which the parser reads only with a padding byte.
            totalSize >= 255 && encodedNetworkData.isEmpty() -> ByteArray(0)
            else -> {
                val remaining = maxOf(255 - totalSize, 1)
                // This yields 1 to remaining, and remaining is at least 1 here. For example, 200
                // bytes of data give 1 to 55 padding bytes.
                val paddingSize = SecureRandom().nextInt(remaining) + 1
                when {
                    // The first padding byte is a marker. For up to 28 bytes of network data and
                    // padding it depends on their parity. Above 28 bytes, where the length is sent
                    // in full, it is always 0xFF.
                    encodedNetworkData.size + paddingSize <= 28 -> ByteArray(paddingSize - 1).also { SecureRandom().nextBytes(it) }.let {
                        byteArrayOf(if ((encodedNetworkData.size + paddingSize) % 2 == 0) 0xFF.toByte() else 0xFE.toByte()) + it
                    }

                    else -> ByteArray(paddingSize - 1).also { SecureRandom().nextBytes(it) }.let {
                        byteArrayOf(0xFF.toByte()) + it
                    }
                }
            }
        }

        // An explicit sequence leaves the counter untouched. Only null uses up the next counter
        // value.
        val finalSequence = sequence ?: sequenceNumber.nextId()

        val outgoingPacket = Packet(
            PacketHeader(
                protocolVersion = 0,
                responseRequired = respRequired,
                receivedSequenceNum = finalSequence,
                timestampPresent = timestampPresent,
                optionalOption = optionalOption,
                optionalData = optionalData,
                networkData = NetworkData(networkData, padding),
                operation = operation,
                address = address
            ),
            data = data
        )
        logger.log(SidewalkLogLevel.DEBUG, "[AslCodec.encode] " + outgoingPacket.toString())
        return outgoingPacket.rawBytes.value
    }

    /* Decode an incoming packet*/
    suspend fun decode(flexSource: ByteArray, stream: ByteArraySource): Packet {

        val reader = SuspendingBitReader(stream)
        val hasProtocolVersion = reader.readBit() == 1
        val respRequired = reader.readBit() == 1
        val hasSequenceNumber = reader.readBit() == 1
        val timestampPresent = reader.readBit() == 1
        val hasOptionalOption = reader.readBit() == 1
        val hasNetworkData = reader.readBit() == 1
        // The last two bits of the flags byte are skipped
        reader.readBits(2)

        // The six bits following the protocol version are skipped
        val protocolVersion = if (hasProtocolVersion) reader.readBits(2).also { reader.readBits(6) } else null
        val sequence = if (hasSequenceNumber) reader.readCount() else null
        val networkData = if (hasNetworkData) NetworkData.parser.parseFrame(reader) else null
        val hasOptionalOptionValue = hasOptionalOption && reader.readBit() == 1
        val hasOptionalData = hasOptionalOption && reader.readBit() == 1
        val optionalOption = if (hasOptionalOptionValue) reader.readBits(6) else null
        // The 6-bit length prefix limits optional data to 63 bytes.
        val optionalData = if (hasOptionalData) reader.readByteArray(reader.readBits(6)) else null
        val operationType = Operation.factory.forCode(reader.readBits(2))


        val code = reader.readBits(6)
        val address = when {
            code <= 59 -> CommandAddress(code, code shr 3 and 7, code and 7)
            else -> ((code - 59) * 4).let { size ->
                CommandAddress(code, reader.readBits(size), reader.readBits(size))
            }
        }

        val header = PacketHeader(
            protocolVersion = protocolVersion,
            responseRequired = respRequired,
            receivedSequenceNum = sequence,
            timestampPresent = timestampPresent,
            optionalOption = optionalOption,
            optionalData = optionalData,
            networkData = networkData,
            operation = operationType,
            address = address
        )
        // Only packets with a sequence are tracked. The first packet from a new source is recorded
        // without a check. After that, a repeat of sequence, operation and the address's command
        // class and id among that source's held headers throws before the payload is read.
        if (sequence != null) {
            val source = queueConfig.sourceQueue.find {
                it.source.contentEquals(flexSource)
            } ?: run {
                val newSource = PacketSource(flexSource, BoundedQueue<PacketHeader>(maxSize = queueConfig.queueSize))
                newSource.headerQueue.add(header)
                queueConfig.sourceQueue.add(newSource)
                null
            }
            if (source != null) {
                if (source.headerQueue.any {
                        it.receivedSequenceNum == sequence && it.operation == header.operation && it.address.commandClass == header.address.commandClass && it.address.commandId == header.address.commandId
                    }
                ) {
                    throw SequenceError.DuplicateSequenceError(sequence, operationType)
                } else {
                    source.headerQueue.add(header)
                }
            }
        }
        return Packet(
            header = header,
            data = reader.readByteArray(stream.available())
        )
    }
}
