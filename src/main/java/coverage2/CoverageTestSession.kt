package coverage2

import android.content.Context
import app.constants.CellularSignalStrengthProvider
import app.constants.LocationProvider
import app.constants.fetchAuthToken
import ble.SidewalkBleConnection
import cloud.HaloService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.internal.api.coverage.CoverageLogObj
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive
import java.util.Collections

/**
 * A test session class covering one session of ping pong packets.
 * Logs are cached in the [logs] field and uploaded to the [haloService] when there are enough logs.
 * Each time a result from ping or pong is received, it is added to the log cache.
 * Errors during the upload call are logged and the log cache is cleared regardless.
 */
class CoverageTestSession(
    private val context: Context,
    private val haloService: HaloService,
    private val authProvider: SidewalkAuthProvider,
    private val logger: SidewalkLogging,
    private val bleConnection: SidewalkBleConnection,

    private val sessionId: String,

    private val collector: SendChannel<SidewalkCoverageTestEvent>,
    private val locationProvider: LocationProvider,
    private val cellularSignalStrengthProvider: CellularSignalStrengthProvider,
    private val txIdProvider: suspend () -> String,
    private val uploadEnabled: Boolean,
) {
    private val logs: MutableList<CoverageLogObj.LogData> = Collections.synchronizedList(mutableListOf())
    private val pingSendTimes = mutableMapOf<Int, Long>()

    /**
     * Process a raw event, update the logs cache, forward processed data to listeners.
     */
    suspend fun processEvent(
        event: PingPongResult
    ) {
        // Send processed ping/pong data to listeners.
        if (event is PingPongResult.LinkResult) {
            // A repeated identifier overwrites the earlier send time.
            pingSendTimes[event.identifier] = event.unixTime
            collector.send(
                SidewalkCoverageTestEvent.PingEvent(
                    id = event.identifier,
                    linkType = event.linkType,
                    outputPower = event.outputPower,
                    eventTimeMs = event.unixTime,
                )
            )
        }

        if (event is PingPongResult.SignalResult) {
            // Removing the entry means each ping's send time is used for at most one latency.
            val sendTime = pingSendTimes.remove(event.identifier)
            // Latency is the signal time minus the matching ping's send time, e.g. 1250 - 1000 =
            // 250. It is null when no ping with this identifier was recorded.
            val latency = sendTime?.let { (event.unixTime - it).toInt() }
            collector.send(
                SidewalkCoverageTestEvent.PongEvent(
                    id = event.identifier,
                    linkType = event.linkType,
                    rssi = event.rssi,
                    snr = event.snr,
                    eventTimeMs = event.unixTime,
                    latency = latency,
                )
            )
        }

        if (event is PingPongResult.MissingPongResult) {
            // No pong arrived for this ping, so its send time is dropped and never used for
            // latency.
            pingSendTimes.remove(event.identifier)
            collector.send(
                SidewalkCoverageTestEvent.MissingPongEvent(
                    id = event.identifier,
                    eventTimeMs = event.unixTime,
                )
            )
        }

        // Update logs cache.
        if (!uploadEnabled) return
        // Each log gets its own txId, separate from the one used for the upload.
        val txId = txIdProvider()
        val logData = event.buildLogData(
            context = context,
            snifferId = txId,
            locationProvider = locationProvider,
            bleConnection = bleConnection,
            signalProvider = cellularSignalStrengthProvider,
        )
        logs.add(logData)
        // Upload once a batch of five logs has accumulated.
        if (logs.size < 5) return
        uploadLogs()
    }

    internal suspend fun uploadLogs() {
        if (logs.isEmpty() || !uploadEnabled) return
        // Token and header failures happen outside the try, so they propagate out of processEvent
        // and the cache is not cleared.
        val token = fetchAuthToken(authProvider)
        val auth = HaloService.buildHeaders(token, context, null)
        // The upload sends a copy of the cache, not the live list.
        val logObj = CoverageLogObj(pkts = logs.toList(), sessionId = sessionId)

        try {
            val txId = txIdProvider()
            haloService.uploadPktLog(auth, txId, logObj)
        } catch (e: Throwable) {
            // A cancelled or timed-out collection stops here and keeps its logs.
            coroutineContext.ensureActive()
            logger.log(SidewalkLogLevel.INFO, "Upload pkt api failed")
        }
        // The cache is cleared whether or not the upload succeeded, so a failed batch is dropped,
        // not retried.
        logs.clear()
    }
}
