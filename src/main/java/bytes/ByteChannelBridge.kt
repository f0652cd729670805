package bytes

import app.flow.DecodedFrame
import app.flow.DelayedSource
import app.flow.ErrorChannel
import app.flow.EventSink
import errors2.AccessoryError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Pushes each frame's raw byte payload onto the channel and reads it back,
 * failing on an emitted error or on timeout.
 */
internal class ByteChannelBridge(
    val errorEmitter: ErrorChannel,
    val byteArrayChannel: Channel<ByteArray>,
) : EventSink, DelayedSource<ByteArray> {
    override suspend fun emit(frame: DecodedFrame) {
        // Suspends while the channel has no room for the payload.
        byteArrayChannel.send(frame.raw)
    }

    override suspend fun fetchAt(timeoutMs: Long): ByteArray =
        select<ByteArray> {
            // Whichever comes first wins: a payload, an emitted error, or the timeout.
            byteArrayChannel.onReceive { it }
            errorEmitter.errorClause { throw it }
            // Every timeout throws the same shared error instance.
            onTimeout(timeoutMs) { throw AccessoryError.ReadTimeoutError }
        }
}
