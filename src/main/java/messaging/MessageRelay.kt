/*
 * Turns decoded frames into SidewalkMessage values and streams them out as a flow. emit maps the
 * ASL header's operation to a message type and pairs it with the payload and the received sequence
 * number. It then pushes non-empty messages into the shared channel. asFlow drains that channel
 * until the collector stops, or until the error channel reports a failure.
 */
package messaging

import app.constants.AlexaUuids
import app.flow.DecodedFrame
import app.flow.ErrorChannel
import app.flow.EventSink
import app.flow.FlowSource
import app.transport.Operation
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import errors2.SequenceError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield

internal class MessageRelay(
    private val errorEmitter: ErrorChannel,
    private val messageChannel: Channel<SidewalkMessage>,
) : EventSink, FlowSource<SidewalkMessage> {
    override suspend fun emit(frame: DecodedFrame) {
        val asl =
            frame.aslPacket
                ?: throw SequenceError.DecodeFailedError { IllegalArgumentException("pdu.asl == null") }

        // Only Get, Set, Notify and Response are accepted; any other operation fails the decode,
        // and the unknown code is included in the error.
        val type =
            when (asl.header.operation) {
                Operation.GetOperation.instance -> MessageType.Get
                Operation.SetOperation.instance -> MessageType.Set
                Operation.NotifyOperation.instance -> MessageType.Notify
                Operation.ResponseOperation.instance -> MessageType.Response
                else -> throw SequenceError.DecodeFailedError { IllegalArgumentException("Unknown operation ${asl.header.operation.code}") }
            }

        val message = SidewalkMessage(asl.payload, MessageDescriptor(type, asl.header.receivedSequenceNum))
        // Empty payloads are not forwarded
        if (message.message.isNotEmpty()) {
            messageChannel.send(message)
        }
    }

    override fun asFlow(): Flow<SidewalkMessage> =
        channelFlow {
            while (isActive) {
                select {
                    messageChannel.onReceive { send(it) }
                    // A reported error is thrown inside the channelFlow, which ends the flow and
                    // passes the error to its collector.
                    errorEmitter.errorClause { throw it }
                    // The timeout clause does nothing. Each idle poll interval simply ends the
                    // select, so the loop can check isActive again instead of waiting forever on
                    // an empty channel.
                    onTimeout(AlexaUuids.pollIntervalMillis) { }
                }
                // yield gives other coroutines a turn between iterations, so a busy channel does
                // not starve them.
                yield()
            }
        }
}
