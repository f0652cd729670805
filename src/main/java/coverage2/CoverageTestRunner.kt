/*
 * Runs a coverage test with a device over BLE and, if asked, reports its progress and result to
 * HaloService. Each device command is built the same way: an ASL payload is wrapped by
 * flexCodec.encodeSecurely, using the endpoint path, the apostrophe source delimiter, the
 * hex-decoded auth token and masterKey, and then sent in chunks. Replies are read from
 * messageCollector by the same delimiter and command id, so the start (0), stop (1) and report (2)
 * replies each pair with their own command. The job field links this runner to a coroutine that
 * stopCoverageTest cancels.
 */
package coverage2

import android.content.Context

import app.auth.AuthMaterialRepository
import app.chunk.ChunkSplitter
import app.constants.CellularSignalStrengthProvider
import app.constants.LocationProvider
import app.constants.AlexaUuids
import app.constants.fetchAuthToken
import app.io.BitSink
import app.io.ByteArraySink
import app.scan.RawBeacon
import app.sort.Chunk
import app.sort.FlexCodec
import app.sort.Mode
import app.sort.Operand
import app.transport.AslCodec
import app.transport.Operation
import ble.SidewalkBleConnection
import cloud.HaloService
import errors2.CoverageTestError
import app.delim.DelimiterBytes
import app.delim.CommandClass
import app.flow.ByteReader
import app.flow.DelayedSource

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.coverage.SidewalkCoverageTestReport
import com.amazon.sidewalk.internal.api.coverage.CoverageResultObj
import com.amazon.sidewalk.internal.api.coverage.CoverageSessionObj

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel

/**
 * Holds no mutable state apart from job, detailedPingPong and masterKey, so one instance serves
 * one device endpoint for the whole test.
 */
internal class CoverageTestRunner(
    internal val context: Context,
    private val endpointId: String,
    private val deviceName: String,
    private val authMaterialsSyncer: AuthMaterialRepository,
    internal val authProvider: SidewalkAuthProvider,
    internal val haloService: HaloService,
    internal val rawBeacon: RawBeacon,
    internal val bleConnection: SidewalkBleConnection,
    private var masterKey: ByteArray,
    private val flexCodec: FlexCodec,
    private val aslCodec: AslCodec,
    private val  chunkSplitter: ChunkSplitter,
    internal val messageCollector: ByteReader,
    internal val locationProvider: LocationProvider,
    internal val cellularSignalStrengthProvider: CellularSignalStrengthProvider,
    internal val logger: SidewalkLogging,
) {

    /**
     * Set by the caller. stopCoverageTest cancels it after the stop exchange, whether that
     * exchange succeeded or failed.
     */
    internal var job: Job? = null
    /**
     * Read only when the stop payload is built, so a change takes effect on the next
     * stopCoverageTest call.
     */
    internal var detailedPingPong = false

    /**
     * Opens a cloud packet-log session when results are to be uploaded. It then sends the config
     * command and suspends until the device accepts it. The result is the cloud session id, which
     * emitTestReport later needs for the upload.
     */
    internal suspend fun fetchSessionId(interval: Int, duration: Int, shouldUploadMetric: Boolean, shouldUploadResult: Boolean): String {
        var sessionId = ""
        // The cloud is contacted only when uploading. Otherwise sessionId keeps its initial value.
        if (shouldUploadResult) {
            val headers = HaloService.buildHeaders(
                app.constants.fetchAuthToken(authProvider),
                context,
                null,
            )
            // Headers carry the provider token, while the second argument carries the token
            // resolved from the beacon. These are two different fetchAuthToken functions.
            val sessionResponse = haloService.startPktLogs(headers, fetchAuthToken())
            val data = HaloService.awaitHeaders(sessionResponse)
            sessionId = data.second.sessionId
        }
        // Runs after the cloud call, so a failed session start throws before any command reaches
        // the device.
        sendConfigCommand(interval, duration, shouldUploadMetric, shouldUploadResult)
        awaitStartStatus()
        return sessionId
    }

    internal suspend fun sendTestCommand() {
        // Command id 2 with an empty payload. The token is decoded with chunked(2) and toInt(16),
        // so a non-hex character throws NumberFormatException before anything is sent.
        val encodedPayload = aslCodec.encode(
            respRequired = true, sequence = null, Operation.SetOperation.instance, CommandClass.CoverageTest.code, 2, byteArrayOf()
        )
        // The auth token is a hex string; decode it into raw bytes
        val tokenBytes = fetchAuthToken().chunked(2)
            .map { it.uppercase().toInt(16).toByte() }
            .toByteArray()

        // Same envelope as the config and stop commands. Only the ASL payload inside differs.
        val encodedAslCommand = flexCodec.encodeSecurely(
            path = endpointId,
            source = Chunk.SourceChunk(DelimiterBytes.apostrophe),
            operand = Operand.EncodedOperand(tokenBytes),
            mode = Mode.Disabled,
            sharedSecret = masterKey,
            content = encodedPayload,
        )

        // Asks the device for the test report (command id 2); the reply is read by emitTestReport
        // under command id 2.
        bleConnection.sendBytes(chunkSplitter, encodedAslCommand, Int.MIN_VALUE)
    }

    /**
     * Called only after sendConfigCommand, and reads the reply under command id 0. A reply that is
     * not an Int makes the cast throw ClassCastException.
     */
    private suspend fun awaitStartStatus() {
        // If nothing is registered for this delimiter and id, the NoSuchElementException below is
        // thrown instead of waiting.
        val message = messageCollector.lut.lookupIndexed(DelimiterBytes.apostrophe, 0)
        if (message !is DelayedSource<*>) {
            throw NoSuchElementException(
                "No data found with dst=${DelimiterBytes.apostrophe.joinToString("") { "%02x".format(it) }}, cmdCls=2, cmdId=0"
            )
        }
        // Status reported by the device for the start request; 0 means it was accepted
        when (val testInitStatus = message.fetchAt(AlexaUuids.responseTimeoutMillis) as Int) {
            // Only status 0 lets the test proceed. Every other value ends in a CoverageTestError.
            6 -> throw CoverageTestError.UnsupportedEdgeDeviceError
            33 -> throw CoverageTestError.CoverageTestOngoingError
            0 -> return
            else -> throw CoverageTestError.EdgeStatusError(testInitStatus)
        }
    }

    /**
     * Builds the start payload. For example, with metrics and results both on, the 4-bit fields
     * give 0x0E as the first byte, and the rest follows as 1|001|01|1|1|01 and so on.
     */
    private suspend fun sendConfigCommand(interval: Int, duration: Int, shouldUploadMetric: Boolean, shouldUploadResult: Boolean) {
        val byteArraySink = ByteArraySink()

        // Pack the test configuration bit by bit
        val outputStream = BitSink(byteArraySink)
        // Field widths are 4+4+1+3+2+1+1+2+14 bits, which fills exactly four bytes, so duration
        // starts on a byte boundary.
        outputStream.writeBits(0, 4)
        outputStream.writeBits(0xe, 4)
        outputStream.writeBit(0)
        // The metric flag takes three bits but only ever holds 0 or 1.
        when (shouldUploadMetric) {
            true -> outputStream.writeBits(1, 3)
            false -> outputStream.writeBits(0, 3)
        }
        outputStream.writeBits(1, 2)
        outputStream.writeBit(1)
        when (shouldUploadResult){
            true -> outputStream.writeBit(1)
            false -> outputStream.writeBit(0)
        }
        outputStream.writeBits(1, 2)
        // interval gets only 14 bits in the packed layout.
        outputStream.writeBits(interval, 14)
        // Written after the 32 packed bits, so duration keeps its full unsigned range. A negative
        // Int becomes a large unsigned value here.
        outputStream.writeUnsignedInt(duration.toUInt())
        outputStream.writeByte(0x28)
        // Flushing pushes any partly filled byte into byteArraySink before its data is read.
        outputStream.flush()

        // Uses Notify with command id 0, and the device answers under that id.
        val encodedPayload = aslCodec.encode(
            respRequired = true, sequence = null, Operation.NotifyOperation.instance, CommandClass.CoverageTest.code, 0, byteArraySink.data
        )
        // The auth token is a hex string; decode it into raw bytes
        val tokenBytes = fetchAuthToken().chunked(2)
            .map { it.uppercase().toInt(16).toByte() }
            .toByteArray()
        val encodedAslCommand = flexCodec.encodeSecurely(
            path = endpointId,
            source = Chunk.SourceChunk(DelimiterBytes.apostrophe),
            operand = Operand.EncodedOperand(tokenBytes),
            mode = Mode.Disabled,
            sharedSecret = masterKey,
            content = encodedPayload
        )

        bleConnection.sendBytes(chunkSplitter, encodedAslCommand, Int.MIN_VALUE)
    }

    /**
     * Packs one byte in total, since the bits are 5 + 3. The layout matches the config's metric
     * field, which is also a 3-bit 0 or 1.
     */
    private suspend fun sendStopCommand() {
        val byteArraySink = ByteArraySink()

        // 5 zero bits followed by a 3-bit flag taken from the detailed ping/pong flag
        val outputStream = BitSink(byteArraySink)
        outputStream.writeBits(0, 5)
        when (detailedPingPong) {
            true -> outputStream.writeBits(1, 3)
            false -> outputStream.writeBits(0, 3)
        }
        outputStream.flush()

        // Uses command id 1, and stopCoverageTest reads the reply under that id.
        val encodedPayload = aslCodec.encode(
            respRequired = true, sequence = null, Operation.NotifyOperation.instance, CommandClass.CoverageTest.code, 1, byteArraySink.data
        )
        // The auth token is a hex string; decode it into raw bytes
        val tokenBytes = fetchAuthToken().chunked(2)
            .map { it.uppercase().toInt(16).toByte() }
            .toByteArray()
        val encodedAslCommand = flexCodec.encodeSecurely(
            path = endpointId,
            source = Chunk.SourceChunk(DelimiterBytes.apostrophe),
            operand = Operand.EncodedOperand(tokenBytes),
            mode = Mode.Disabled,
            sharedSecret = masterKey,
            content = encodedPayload
        )

        bleConnection.sendBytes(chunkSplitter, encodedAslCommand, Int.MIN_VALUE)
    }

    /**
     * Resolves the token from the scanned beacon's frame indicator and tx id for this endpoint.
     * The result is hex-decoded for device commands and passed as-is to HaloService calls.
     */
    internal suspend fun fetchAuthToken(): String {
        return authMaterialsSyncer.resolveTxId(
            rawBeacon.frameIndicator, rawBeacon.txId, endpointId
        )
    }

    /**
     * Blocks for the device's report under command id 2. It can upload the report and close the
     * cloud log session, and it always forwards the metrics to the channel unless reading the
     * report threw.
     */
    internal suspend fun emitTestReport(testSessionId: String, shouldUploadResult: Boolean, channel: SendChannel<SidewalkCoverageTestEvent>) {
        val message = messageCollector.lut.lookupIndexed(DelimiterBytes.apostrophe, 2)
        if (message !is DelayedSource<*>) {
            throw NoSuchElementException(
                "No data found with dst=${DelimiterBytes.apostrophe.joinToString("") { "%02x".format(it) }}, cmdCls=2, cmdId=2"
            )
        }
        // Waits a fixed 6000 ms for the report rather than AlexaUuids.responseTimeoutMillis.
        val report = message.fetchAt(6000L) as CoverageResult
        // Headers are built even when nothing is uploaded, so a failing provider token call still
        // aborts this method.
        val headers = HaloService.buildHeaders(
            app.constants.fetchAuthToken(authProvider),
            context,
            null,
        )
        val haloAuthToken = fetchAuthToken()
        // Upload and session stop share one runCatching. If the upload fails, stopPktLogs is
        // skipped, and the failure is only logged.
        if(shouldUploadResult){
            runCatching {
                val coverageResultObj = CoverageResultObj.from(context, deviceName, report, testSessionId, endpointId, null)
                haloService.uploadResults(headers,haloAuthToken, coverageResultObj)
                val coverageSessionObj = CoverageSessionObj(testSessionId)
                haloService.stopPktLogs(headers,haloAuthToken, coverageSessionObj)
            }.onFailure {
                logger.log(SidewalkLogLevel.INFO, "Upload result api failed")
            }
        }
        // Sent after the upload attempt, so the event arrives even when uploading failed. send
        // suspends if the channel is full.
        channel.send(
            SidewalkCoverageTestEvent.TestReportEvent(
                SidewalkCoverageTestReport(
                    report.linkType,
                    report.outputPower,
                    report.totalPongs,
                    report.totalPkts,
                    report.meanRssi,
                    report.meanSnr,
                    report.stdRssi,
                    report.stdSnr,
                    report.meanLatency
                )
            )
        )
    }

    /**
     * Best-effort stop. Send and ack errors are logged rather than thrown, so callers cannot tell
     * if the device acknowledged.
     */
    suspend fun stopCoverageTest(){
        try {
            sendStopCommand()
            val message = messageCollector.lut.lookupIndexed(DelimiterBytes.apostrophe, 1)
            if (message !is DelayedSource<*>) {
                throw NoSuchElementException(
                    "No data found with dst=${DelimiterBytes.apostrophe.joinToString("") { "%02x".format(it) }}, cmdCls=2, cmdId=1"
                )
            }
            // The status value is discarded. This only waits for the ack, or throws on timeout or
            // a wrong type.
            message.fetchAt(AlexaUuids.responseTimeoutMillis) as Int
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.INFO, "Coverage Test: stop command error: $e")
        } finally {
            // Runs on success and on failure. It does nothing if no job was set.
            job?.cancel()
        }
    }
}
