/*
 * Relays one byte value from decoded frames to a waiting reader. emit pushes the second byte of
 * each frame's ASL data into the shared channel. fetchAt takes the next queued value, racing it
 * against errors and a timeout.
 */
package app.metrics

import app.flow.DecodedFrame
import app.flow.DelayedSource
import app.flow.ErrorChannel
import app.flow.EventSink
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import errors2.AccessoryError
import errors2.SequenceError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

internal class ValueRelay(
    private val errorEmitter: ErrorChannel,
    private val messageChannel: Channel<Int>,
) : EventSink, DelayedSource<Int> {
    override suspend fun emit(frame: DecodedFrame) {
        // A frame without an ASL packet fails as a decode error rather than being skipped.
        val asl =
            frame.aslPacket
                ?: throw SequenceError.DecodeFailedError { IllegalArgumentException("pdu.asl == null") }

        val byteSource = ByteArraySource(asl.data)
        val reader = SuspendingBitReader(byteSource)
        // The first byte is read and discarded; the second one is the value
        reader.readUnsignedByte()
        // send can suspend emit until the channel has room for the value.
        messageChannel.send(reader.readUnsignedByte())
    }

    /**
     * Whichever clause fires first wins. An error or an elapsed timeout is thrown instead of
     * returning a value, and any value sent later stays in the channel for the next call.
     */
    override suspend fun fetchAt(timeout: Long): Int =
        select {
            messageChannel.onReceive { it }
            errorEmitter.errorClause { throw it }
            onTimeout(timeout) { throw AccessoryError.ReadTimeoutError }
        }
}
