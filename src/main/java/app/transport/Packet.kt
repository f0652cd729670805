/*
 * Builds the wire bytes of an ASL packet from its header. It writes one byte of presence flags,
 * then the optional version, sequence count, network data and optional section. The operation,
 * address and payload follow. Encoding is lazy and runs once per packet.
 */
package app.transport

import app.constants.ByteFormatter
import app.io.BitSink
import app.io.ByteArraySink
import encoding.writeCount

/**
 * An ASL packet: its header and payload. rawBytes holds the encoded form, in the layout
 * AslCodec.decode reads, and is built on first use.
 */
class Packet(val header: PacketHeader, val data: ByteArray) {
    /**
     * Another name for data, returning the same array.
     */
    val payload: ByteArray get() = data

    val rawBytes: Lazy<ByteArray> = lazy {
        val sink = ByteArraySink()
        val bits = BitSink(sink)
        val networkData = header.networkData?.encode() ?: ByteArray(0)
        val hasOptional = header.optionalOption != null || header.optionalData != null
        // The flag bits in order are version, response required, sequence, timestamp, optional
        // section and network data, then two zero bits that complete the byte.
        bits.writeBit(if (header.protocolVersion != null) 1 else 0)
        bits.writeBit(if (header.responseRequired) 1 else 0)
        bits.writeBit(if (header.receivedSequenceNum != null) 1 else 0)
        bits.writeBit(if (header.timestampPresent) 1 else 0)
        bits.writeBit(if (hasOptional) 1 else 0)
        bits.writeBit(if (networkData.isNotEmpty()) 1 else 0)
        bits.writeBits(0, 2)
        // The version takes the top two bits of its byte.
        header.protocolVersion?.let { bits.writeBits(it, 2); bits.writeBits(0, 6) }
        header.receivedSequenceNum?.let { bits.writeCount(it) }
        // An empty encoding, from a null or empty NetworkData, writes nothing here and leaves its
        // flag at 0.
        bits.emit(networkData)
        if (hasOptional) {
            bits.writeBit(if (header.optionalOption != null) 1 else 0)
            bits.writeBit(if (header.optionalData != null) 1 else 0)
            // The option is written before the data size, each in six bits, after the two presence
            // bits.
            header.optionalOption?.let { bits.writeBits(it, 6) }
            header.optionalData?.let {
                bits.writeBits(it.size, 6)
                // The data starts on a byte boundary, as the decoder reads it.
                bits.flush()
                bits.emit(it)
            }
        }
        // The operation's two bits and the six-bit code together make one byte.
        bits.writeBits(header.operation.code, 2)
        val code = header.address.code
        bits.writeBits(code, 6)
        // Codes 60 to 63 carry the class and id in 4, 8, 12 or 16 bits each.
        if (code > 59) {
            // Example: code 61 gives (61 - 59) * 4 = 8 bits each for class and id. A code of 59 or
            // below writes neither.
            bits.writeBits(header.address.commandClass, (code - 59) * 4)
            bits.writeBits(header.address.commandId, (code - 59) * 4)
        }
        // The payload starts on a byte boundary.
        bits.flush()
        bits.emit(data)
        sink.data
    }

    override fun toString(): String = "$header, payload=${data.joinToString("", transform = ByteFormatter)}"
}

/**
 * address holds the 6-bit code, the command class and the command id.
 */
class PacketHeader(
    val protocolVersion: Int?,
    val responseRequired: Boolean,
    val receivedSequenceNum: Int?,
    val timestampPresent: Boolean,
    val optionalOption: Int?,
    val optionalData: ByteArray?,
    val networkData: NetworkData?,
    val operation: Operation,
    val address: CommandAddress
) {
    override fun toString(): String =
        "version=$protocolVersion, respReq=$responseRequired, seq=$receivedSequenceNum, op=${operation.code}, " +
            "class=${address.commandClass}, id=${address.commandId}, option=$optionalOption"
}
