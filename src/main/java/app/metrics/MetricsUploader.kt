/*
 * Runs one metrics upload over an open BLE link. It checks the beacon and link, sends a sealed get
 * for all metrics, and reads the metric count from the router's lookup table. It then waits for
 * that many metric frames from a second reader. Each stage maps its failure to its own
 * MetricsUploadError: write, read, no metrics, or partial upload. A caller can therefore tell
 * where the upload stopped.
 */
package app.metrics

import app.chunk.ChunkSplitter
import app.constants.toAccessoryError
import app.delim.CommandClass
import app.delim.DelimiterBytes
import app.flow.ByteReader
import app.flow.DelayedSource
import app.scan.RawBeacon
import app.secure.SidewalkIdentityStore
import app.sort.Chunk
import app.sort.FlexCodec
import app.sort.Mode
import app.sort.Operand
import app.transport.AslCodec
import app.transport.Operation
import ble.SidewalkBleConnection
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.AccessoryError
import errors2.MetricsUploadError
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/**
 * Asks the device for all its metrics and waits until every metric frame it announces has gone
 * through the session's [MetricUploader], which uploads each "\"" frame as it arrives.
 *
 * The request is an encrypted ASL get on class 11; the device answers on class 11 ([ValueRelay])
 * with the number of metric frames, then sends that many flex frames with DST 0x22.
 */
internal class MetricsUploader(
    private val endpointId: String,
    private val rawBeacon: RawBeacon,
    private val bleConnection: SidewalkBleConnection,
    private val chunkSplitter: ChunkSplitter,
    private val flexCodec: FlexCodec,
    private val masterKey: ByteArray,
    private val keyManager: SidewalkIdentityStore,
    private val aslCodec: AslCodec,
    private val router: ByteReader,
    private val logger: SidewalkLogging,
) {

    /**
     * Waits at most [delayMs] for the count and then for each metric frame; the first timeout
     * ends the wait.
     */
    suspend fun uploadMetrics(endpointId: String, delayMs: Long) {
        // Both checks run before anything is sent. An OOBE beacon gives UnregisteredDevice, and a
        // link that is not ready gives NoConnection.
        if (rawBeacon.isOobe()) throw MetricsUploadError.UnregisteredDevice
        if (!bleConnection.bleManager.isLinkReady()) throw MetricsUploadError.NoConnection

        try {
            requestAllMetrics(endpointId)
        } catch (e: Throwable) {
            throw MetricsUploadError.MetricsWriteError { e.toAccessoryError() }
        }

        val expected = try {
            // The count reader is found by command under the apostrophe delimiter bytes. A reader
            // that is not a DelayedSource is treated as missing and reported as a read error.
            val counter = router.lut.lookupCommand(DelimiterBytes.apostrophe)
            if (counter !is DelayedSource<*>) {
                throw NoSuchElementException("No metric count reader for cmdCls=${CommandClass.Metrics.code}")
            }
            // A value that is not an Int fails the cast here and also surfaces as
            // MetricsReadError.
            counter.fetchAt(delayMs) as Int
        } catch (e: Throwable) {
            throw MetricsUploadError.MetricsReadError { e.toAccessoryError() }
        }
        logger.log(SidewalkLogLevel.INFO, "Device metrics: $expected to upload")
        // A zero count is an error of its own rather than a successful empty upload.
        if (expected == 0) throw MetricsUploadError.NoMetrics

        val metrics = router.lut.lookup(DelimiterBytes.doubleQuote)
        if (metrics !is DelayedSource<*>) {
            // Without a frame reader no frame can be counted, so all expected frames are reported
            // with zero uploaded.
            throw MetricsUploadError.PartialUpload(0, expected, listOf(NoSuchElementException("No metrics reader")))
        }
        var uploaded = 0
        val errors = mutableListOf<Throwable>()
        // Each pass accounts for one frame, either uploaded or failed. Example: with expected 3, a
        // failure followed by two successes gives uploaded 2, one error, and a PartialUpload.
        while (uploaded + errors.size < expected) {
            try {
                // Returns once the uploader has sent the frame to the cloud; its upload errors come
                // back through the shared error channel.
                metrics.fetchAt(delayMs)
                uploaded++
            } catch (e: CancellationException) {
                throw e
            } catch (e: AccessoryError.ReadTimeoutError) {
                errors.add(e)
                // A timeout stops the wait for the rest. With expected 5 and a timeout after 2
                // uploads, the result is PartialUpload(2, 5, [timeout]).
                break
            } catch (e: Throwable) {
                // Other errors count against expected, and the loop keeps waiting for the next
                // frame.
                errors.add(e)
            }
        }
        logger.log(SidewalkLogLevel.INFO, "Device metrics: uploaded $uploaded of $expected")
        if (uploaded < expected) {
            throw MetricsUploadError.PartialUpload(uploaded, expected, errors)
        }
    }

    /**
     * The get all metrics command, framed like an app message: the beacon txId as operand and
     * the mode set by the frame indicator.
     */
    private suspend fun requestAllMetrics(endpointId: String) {
        val encoded = aslCodec.encode(
            true, null, Operation.GetOperation.instance, CommandClass.Metrics.code, 0, byteArrayOf()
        )
        // The hex tx id is read two characters at a time, so "0A1B" gives the bytes 0x0A and 0x1B.
        val txId = rawBeacon.txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
        // A frame indicator of 0 disables the mode. Any other value of its four bits enables it.
        val mode = if (rawBeacon.frameIndicator == 0) Mode.Disabled else Mode.Enabled
        val command = flexCodec.encodeSecurely(
            endpointId,
            Chunk.SourceChunk(DelimiterBytes.apostrophe),
            Operand.EncodedOperand(txId),
            mode,
            masterKey,
            encoded
        )
        bleConnection.sendBytes(chunkSplitter, command, Int.MIN_VALUE)
    }
}
