/*
 * Uploads each decoded frame to the cloud as a passthrough uplink and hands its raw bytes to
 * whoever waits in fetchAt. emit builds a Diplomat from the stored beacon and the frame bytes and
 * sends it through the Halo service. Only after that succeeds does it push the bytes into
 * byteArrayChannel; any failure is logged and pushed into the shared error channel instead.
 * fetchAt waits on both channels, so a reader gets the bytes, the error, or a read timeout. The
 * callback given to the response check resets the device over BLE through the registrar.
 */
package app.metrics

import android.content.Context
import app.chunk.ChunkSplitter
import app.auth.AuthMaterialRepository
import app.constants.DeviceIdProvider
import app.constants.SequenceNumberGenerator
import app.constants.fetchAuthToken
import app.scan.RawBeacon
import ble.SidewalkBleConnection
import cloud.HaloService
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.amazon.sidewalk.internal.api.uplink.UplinkRequest
import errors2.AccessoryError
import app.delim.createDiplomat
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import fetch.SidewalkRegistrar
import app.flow.DecodedFrame
import app.flow.DelayedSource
import app.flow.ErrorChannel
import app.flow.EventSink
import java.util.UUID

internal class MetricUploader(
    private val context: Context,
    private val endpointId: String,
    private val truncatedSmsn: String,
    private val rawBeacon: RawBeacon,
    private val authProvider: SidewalkAuthProvider,
    private val authMaterialsSyncer: AuthMaterialRepository,
    private val haloService: HaloService,
    private val sequenceNumber: SequenceNumberGenerator,
    private val logger: SidewalkLogging,
    private val errorEmitter: ErrorChannel,
    private val byteArrayChannel: Channel<ByteArray>,
    private val chunkSplitter: ChunkSplitter,
    private val bleConnection: SidewalkBleConnection,
    private val deregistrar: SidewalkRegistrar,
    private val deregisterStrategy: DeregisterStrategy
): EventSink, DelayedSource<ByteArray> {

    override suspend fun emit(frame: DecodedFrame) {
        val message = frame.raw
        try {
            val diplomat = buildDiplomat(rawBeacon, message)
            sendUplink(diplomat)
            // Sending only after the uplink returns means a reader never receives bytes for a
            // frame whose upload threw.
            byteArrayChannel.send(message)
        } catch (throwable: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Fail to upload metric to cloud, error=$throwable")
            // Errors are reported through the channel rather than rethrown, so the frame source
            // keeps running and fetchAt rethrows them instead.
            errorEmitter.errorChannel.send(throwable)
        }
    }

    override suspend fun fetchAt(timeMillis: Long): ByteArray {
        // Whichever clause is ready first wins. The argument goes to onTimeout, so it acts as a
        // wait in milliseconds, not a point in time.
        return select {
            byteArrayChannel.onReceive { it }
            errorEmitter.errorClause { throw it }
            onTimeout(timeMillis) { throw AccessoryError.ReadTimeoutError }
        }
    }

    private suspend fun buildDiplomat(rawBeacon: RawBeacon, message: ByteArray): Diplomat {
        val deviceId = DeviceIdProvider.getInstallId(context)
        val authMaterial = authMaterialsSyncer.resolveFrameValue(
            rawBeacon.frameIndicator,
            rawBeacon.txId,
            endpointId
        )

        // Correct the local clock with the stored offset to internet time.
        val prefs = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
        // The stored delta is in seconds, because it is added to a seconds value below. It is 0
        // when nothing has been stored.
        val timeDelta = prefs.getLong("delta", 0)

        // Milliseconds are truncated before the offset is applied. For example, 12_345 ms with a
        // delta of 2 gives (12 + 2) * 1000 = 14_000.
        val systemTime = ((System.currentTimeMillis() / 1000) + timeDelta) * 1000

        val sequence = sequenceNumber.nextId()
        // Each uplink gets a fresh random context id. The corrected time fills all three timestamp
        // slots of the context.
        val contextId = UUID.randomUUID().toString()
        return createDiplomat(
            sequence,
            deviceId,
            Diplomat.Context(
                contextId,
                systemTime,
                systemTime,
                systemTime,
                deviceId
            )
        ){
            this.message = "Passthru"
            datatype = "PassthruType"
            buildBodies(
                FlexValidator(
                    deviceId,
                    authMaterial,
                    rawBeacon,
                    message
                )
            )
        }
    }

    private suspend fun sendUplink(diplomat: Diplomat) {
        val authToken = fetchAuthToken(authProvider)
        val headers = HaloService.buildHeaders(authToken, context, null)
        val (uplinkHeaders, payload) = UplinkRequest(headers, diplomat)
        val response = haloService.sendUplink(uplinkHeaders, payload)
        HaloService.checkResponse(response) {
            // first() throws if the list is empty, and the exception then reaches emit's catch
            // block.
            val haloCredentialHeader = it.first()
            // A new reset timeout is taken from the strategy on each callback and passed on with
            // the BLE connection and splitter used for the reset.
            val timeout = deregisterStrategy.resetTimeoutMillis()
            deregistrar.resetDeviceAfterFailure(
                haloCredentialHeader,
                timeout,
                bleConnection,
                chunkSplitter,
                endpointId,
                truncatedSmsn
            )
        }
    }
}
