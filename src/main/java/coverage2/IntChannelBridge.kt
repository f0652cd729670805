package coverage2

import app.flow.DecodedFrame
import app.flow.DelayedSource
import app.flow.ErrorChannel
import app.flow.EventSink
import errors2.AccessoryError
import errors2.SequenceError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Pushes the ASL header value of each frame onto the channel (0 when the
 * header has none) and reads it back, failing on an emitted error or on
 * timeout. A frame without an ASL header is rejected.
 */
internal class IntChannelBridge(
    val errorEmitter: ErrorChannel,
    val messageChannel: Channel<Int>,
) : EventSink, DelayedSource<Int> {

    /**
     * A conflated channel keeps only the newest code, so emit never suspends and unread codes are
     * dropped.
     */
    constructor(errorEmitter: ErrorChannel) : this(errorEmitter, Channel(Channel.CONFLATED))

    override suspend fun emit(frame: DecodedFrame) {
        // This throws to the caller of emit, not to a reader waiting in fetchAt.
        val asl = frame.aslPacket ?: throw SequenceError.DecodeFailedError { IllegalArgumentException("pdu.asl == null") }
        // A missing message code is sent as 0, so readers cannot tell it from a real 0.
        messageChannel.send(asl.header.optionalOption ?: 0)
    }

    override suspend fun fetchAt(timeoutMs: Long): Int =
        select<Int> {
            messageChannel.onReceive { it }
            errorEmitter.errorClause { throw it }
            onTimeout(timeoutMs) { throw AccessoryError.ReadTimeoutError }
        }
}
