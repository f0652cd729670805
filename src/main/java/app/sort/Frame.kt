package app.sort

import app.constants.ByteFormatter
import app.io.BitSink
import app.io.ByteArraySink

/**
 * Stores the header and payload; encoded serializes them, and source reads the source key
 * when the frame is built.
 */
class Frame(val header: FlexHeader, val payload: ByteArray) {
    /**
     * Layout is one length byte for the header, the header bytes, then the payload. It is built on
     * first access and cached.
     */
    val encoded: ByteArray by lazy {
        val sink = ByteArraySink()
        val bitSink = BitSink(sink)

        val encodedHeader = header.encoded
        bitSink.writeByte(encodedHeader.size)
        bitSink.emit(encodedHeader)
        bitSink.emit(payload)
        bitSink.flush()

        sink.data
    }

    /**
     * Read at construction, so a header with no FLEX_KEY_SRC and no default for it throws
     * FlexKeyNotFoundError here.
     */
    val source = header[FLEX_KEY_SRC].value

    override fun toString() =
        """
            |header:
            |${header}
            |payload:${payload.joinToString("", transform = ByteFormatter)}
        """.trimMargin()
}
