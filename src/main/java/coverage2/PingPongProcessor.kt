/*
 * Turns decoded frames into ping-pong results and republishes them as a flow. emit takes a frame's
 * ASL packet, parses its payload by command id, and sends each supported result into the shared
 * message channel. asFlow drains that same channel and forwards its results. Any error reported
 * through the error channel is thrown and ends the flow.
 */
package coverage2

import app.constants.AlexaUuids
import app.flow.DecodedFrame
import app.flow.ErrorChannel
import app.flow.EventSink
import app.flow.FlowSource
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.SequenceError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield

class PingPongProcessor(
    private val errorEmitter: ErrorChannel,
    private val messageChannel: Channel<PingPongResult>,
    private val logger: SidewalkLogging,
) : EventSink,
    FlowSource<PingPongResult> {
    override suspend fun emit(value: DecodedFrame) {
        // A frame without an ASL packet fails with a decode error instead of being skipped.
        val pdu = value.aslPacket ?: throw SequenceError.DecodeFailedError { IllegalArgumentException("pdu.asl == null") }

        val result =
            PingPongResult.COLLECTOR.collect(
                eventType = pdu.header.address.commandId,
                reader = SuspendingBitReader(ByteArraySource(pdu.data)),
                sidewalkLogging = logger,
            )
        // The collector returns null for unsupported command ids; these are logged and dropped, so
        // nothing reaches the channel.
        if (result == null) {
            logger.log(SidewalkLogLevel.DEBUG, "Not supported response when parse ping pong message, cmdId = ${pdu.header.address.commandId}")
            return
        }

        // send suspends while the channel cannot accept the result.
        messageChannel.send(result)
    }

    override fun asFlow(): Flow<PingPongResult> {
        return channelFlow {
            while (isActive) {
                // Forward parsed messages, rethrow reported errors, or wake up after the timeout.
                select {
                    messageChannel.onReceive { send(it) }
                    errorEmitter.errorClause { throw it }
                    // The timeout branch does nothing; it only lets the loop recheck isActive
                    // after each poll interval when no message or error arrives.
                    onTimeout(AlexaUuids.pollIntervalMillis) { /* empty block */ }
                }
                yield()
            }
        }
    }

}
