/*
 * Turns decoded frames into coverage results and hands them to a waiting caller. emit checks each
 * frame, parses response packets into a CoverageResult and sends it on messageChannel. fetchAt
 * waits for the first of three outcomes: a queued result, an upstream error, or a timeout. The two
 * methods share only messageChannel, so fetchAt returns a report only after emit has sent one.
 */
package coverage2

import app.flow.DecodedFrame
import app.flow.DelayedSource
import app.flow.ErrorChannel
import app.flow.EventSink
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import app.sort.FLEX_KEY_SRC_FRMT
import app.sort.decodeVarInt
import app.transport.Operation
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.CoverageTestError
import errors2.SequenceError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

class CoverageReportReceiver(
    private val errorEmitter: ErrorChannel,
    private val messageChannel: Channel<CoverageResult>,
    private val logger: SidewalkLogging,
) : EventSink, DelayedSource<CoverageResult> {

    /**
     * Throws when the frame has no ASL packet, and ignores frames whose operation is not the
     * response operation, so they never reach fetchAt.
     */
    override suspend fun emit(decodedFrame: DecodedFrame) {
        // Get the decoded ASL packet, or error if unavailable.
        val aslPacket = decodedFrame.aslPacket
            ?: throw SequenceError.DecodeFailedError(MissingAslErrorFactory)

        // Flex header, read later for the parser's source format argument.
        val flexHeader = decodedFrame.flexHeader

        // Check payload integrity.
        if (aslPacket.data.size == 0) {
            logger.log(SidewalkLogLevel.ERROR, "Coverage Test: Test report size = 0")
            // An empty payload sends nothing, so a pending fetchAt keeps waiting and may end in
            // ReportTimeoutError.
            return
        }

        // Process only responses for the expected operation.
        if (aslPacket.header.operation == Operation.ResponseOperation.instance) {
            logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: Receive test report")

            // Parse and extract the coverage result.
            val result = CoverageResult.parse(
                reader = SuspendingBitReader(ByteArraySource(aslPacket.data)),
                sourceFormat = decodeVarInt(flexHeader[FLEX_KEY_SRC_FRMT].value)
            )
            logger.log(SidewalkLogLevel.DEBUG, result.toReport())

            // Send parsed result to consumer.
            messageChannel.send(result)
        }
    }

    /**
     * The first clause to become ready decides the outcome. Results already queued on
     * messageChannel are received in the order emit sent them.
     */
    override suspend fun fetchAt(timeoutMs: Long): CoverageResult = select {
        messageChannel.onReceive { it }              // success path
        errorEmitter.errorClause { throw it }        // upstream error
        onTimeout(timeoutMs) {
            throw CoverageTestError.ReportTimeoutError
        }
    }

    /**
     * Passed to DecodeFailedError when a frame arrives without an ASL packet.
     */
    object MissingAslErrorFactory : () -> Throwable {
        override fun invoke(): Throwable = IllegalArgumentException("pdu.asl == null")
    }

}
