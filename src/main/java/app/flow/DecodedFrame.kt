package app.flow

import app.constants.ByteFormatter
import app.sort.Header2
import app.transport.Packet

/**
 * aslHeader is non-null only for decrypted apostrophe-type frames.
 */
class DecodedFrame(
    val raw: ByteArray,
    val flexHeader: Header2,
    val aslHeader: Packet?
) {
    override fun toString(): String {
        return """
           |raw:
           |${raw.joinToString("", transform = ByteFormatter)}
           |FlexHeader:
           |$flexHeader
           |Asl:
           |$aslHeader
        """.trimMargin()
    }
}
