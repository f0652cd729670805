/*
 * Holds one packet read by the dispatcher: its raw bytes, the parsed flex header and, when one was
 * decoded, the ASL packet.
 */
package app.flow

import app.constants.ByteFormatter
import app.sort.FlexHeader
import app.transport.Packet

/**
 * aslPacket is non-null only for decrypted apostrophe-type frames.
 */
class DecodedFrame(
    val raw: ByteArray,
    val flexHeader: FlexHeader,
    val aslPacket: Packet?
) {
    /**
     * trimMargin cuts each line up to its "|", so the source indentation never reaches the text,
     * and a missing aslPacket prints as "null".
     */
    override fun toString(): String {
        return """
           |raw:
           |${raw.joinToString("", transform = ByteFormatter)}
           |FlexHeader:
           |$flexHeader
           |Asl:
           |$aslPacket
        """.trimMargin()
    }
}
