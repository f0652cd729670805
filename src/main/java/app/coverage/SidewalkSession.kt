/*
 * Holds one BLE-linked Sidewalk endpoint session together with the relays that route its incoming
 * traffic and the path that sends its outgoing messages. All relays share one error channel and
 * are reached through one lookup table, which both the packet dispatcher and the byte reader read
 * from. handleMessage ASL-encodes a message, wraps it with flexCodec using masterKey and the
 * beacon's txId, and hands it to sendPacket, which sends it over the link and schedules a delayed
 * follow-up on a single thread. register picks a payload path or a stop, scan and reset path, and
 * disconnects in either case. stopSession disconnects, cancels the dispatcher scope and replaces
 * masterKey with an empty array.
 */
package app.coverage

import accessory.EndpointFilter
import android.content.Context
import android.telephony.TelephonyManager
import app.auth.AuthMaterialRepository
import app.chunk.ChunkSplitter
import app.constants.CellularSignalStrengthProvider
import app.constants.LocationProvider
import app.constants.AlexaUuids
import app.constants.SequenceNumberGenerator
import app.constants.toAccessoryError
import app.delim.DelimiterBytes
import app.flow.BlePacketDispatcher
import app.flow.ByteReader
import app.flow.BytesKey
import app.flow.CommandKey
import app.flow.DefaultNameProvider
import app.flow.ErrorChannel
import app.flow.LookupTable
import app.flow.SequencedKey
import app.metrics.MetricUploader
import app.metrics.ValueRelay
import app.scan.RawBeacon
import app.secure.SidewalkIdentityStore
import app.sort.Chunk
import app.sort.FlexCodec
import app.sort.Mode
import app.sort.Operand
import app.transport.AslCodec
import app.transport.Operation
import ble.SidewalkBleConnection
import bytes.ByteChannelBridge
import cloud.HaloService
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import coverage2.CoverageReportReceiver
import coverage2.CoverageTestRunner
import coverage2.IntChannelBridge
import coverage2.PingPongProcessor
import errors2.CoverageTestError
import errors2.MetricsUploadError
import errors2.SecureCommunicationError
import fetch.RegistrationService
import fetch.SidewalkRegistrar
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import messaging.MessageRelay

/**
 * masterKey is a var only so that stopSession can replace it. The runner and the dispatcher below
 * receive the array that masterKey holds when they are first built, so replacing the field later
 * does not change the key they already hold.
 */
internal class SidewalkSession(val context: Context, val deviceName: String, val endpointId: String, val truncatedSmsn: String, val rawBeacon: RawBeacon, val dataFormat: DataFormat, val bleConnection: SidewalkBleConnection, val chunkSplitter: ChunkSplitter, val keyManager: SidewalkIdentityStore, var masterKey: ByteArray, val flexCodec: FlexCodec, val aslCodec: AslCodec, val authProvider: SidewalkAuthProvider, val authMaterialsSyncer: AuthMaterialRepository, val haloService: HaloService, val logger: SidewalkLogging, val coverageTestLock: AtomicBoolean, val locationProvider: LocationProvider, val deregistrar: SidewalkRegistrar, val deregisterStrategy: DeregisterStrategy) {
    /**
     * This file only reads its isActive state, in checkNotStarted. A null job counts as not
     * running.
     */
    internal var coverageJob: Job? = null

    /**
     * A single thread runs the post-send follow-ups one at a time, in launch order. Like the
     * dispatcher scope's thread, it ends after a second without work, so no thread outlives the
     * session.
     */
    private val dispatcher = ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue()).asCoroutineDispatcher()

    /**
     * stopSession cancels this scope. It runs on its own executor, separate from the dispatcher
     * field above.
     */
    internal val dispatcherScope by lazy { CoroutineScope(CoroutineName("dispatcher") + ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue()).asCoroutineDispatcher()) }

    /**
     * Every relay, bridge, uploader and the dispatcher below receive this same instance.
     */
    private val errorChannelLazy by lazy { ErrorChannel() }

    /**
     * With 16 unread packets buffered, a new one evicts the oldest instead of suspending the
     * sender.
     */
    private val packetChannelLazy by lazy { MessageRelay(errorChannelLazy, Channel(16, BufferOverflow.DROP_OLDEST)) }

    /**
     * A conflated channel keeps only the latest value, so an unread value is replaced by a newer
     * one.
     */
    private val mainChannelLazy by lazy { ValueRelay(errorChannelLazy, Channel(Channel.CONFLATED)) }

    /**
     * The sequence generator starts at the first value of WIDE_RANGE. The uploader gets its own
     * 16-slot drop-oldest channel.
     */
    private val metricUploaderLazy by lazy { MetricUploader(context, endpointId, truncatedSmsn, rawBeacon, authProvider, authMaterialsSyncer, haloService, SequenceNumberGenerator(SequenceNumberGenerator.WIDE_RANGE, SequenceNumberGenerator.WIDE_RANGE.first), logger, errorChannelLazy, Channel(16, BufferOverflow.DROP_OLDEST), chunkSplitter, bleConnection, deregistrar, deregisterStrategy) }

    /**
     * The runner reads replies through routerLazy and gets a copy of the masterKey reference taken
     * at first access.
     */
    internal val coverageSessionLazy by lazy { CoverageTestRunner(context, endpointId, deviceName, authMaterialsSyncer, authProvider, haloService, rawBeacon, bleConnection,masterKey, flexCodec, aslCodec, chunkSplitter, routerLazy, locationProvider, CellularSignalStrengthProvider(context, context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager), logger) }

    /**
     * Start and stop replies use separate bridges, so a reply keyed to one never reaches a reader
     * of the other.
     */
    private val startTestReplyLazy by lazy { IntChannelBridge(errorChannelLazy) }

    private val stopTestReplyLazy by lazy { IntChannelBridge(errorChannelLazy) }

    private val coverageReportLazy by lazy { CoverageReportReceiver(errorChannelLazy, Channel(Channel.CONFLATED), logger) }

    /**
     * The same processor is registered under sequence keys 3, 4 and 5, so all three kinds of
     * packet arrive in this one buffered channel.
     */
    private val pingPongLazy by lazy { PingPongProcessor(errorChannelLazy, Channel(Channel.BUFFERED), logger) }

    private val channelLazy by lazy { ByteChannelBridge(errorChannelLazy, Channel(16, BufferOverflow.DROP_OLDEST)) }

    /**
     * Building this table forces every relay listed in it to be created. Key 2 goes to the report
     * receiver, and the DefaultNameProvider.instance entry goes to channelLazy.
     */
    private val routerMapLazy by lazy {
        LookupTable(BytesKey(DelimiterBytes.apostrophe) to packetChannelLazy, BytesKey(
            DelimiterBytes.doubleQuote) to metricUploaderLazy, CommandKey(DelimiterBytes.apostrophe) to mainChannelLazy,
            SequencedKey(DelimiterBytes.apostrophe, 0) to startTestReplyLazy, SequencedKey(
                DelimiterBytes.apostrophe, 1) to stopTestReplyLazy, SequencedKey(
                DelimiterBytes.apostrophe, 3) to pingPongLazy, SequencedKey(
                DelimiterBytes.apostrophe, 4) to pingPongLazy, SequencedKey(
                DelimiterBytes.apostrophe, 5) to pingPongLazy, SequencedKey(
                DelimiterBytes.apostrophe, 2) to coverageReportLazy, DefaultNameProvider.instance to channelLazy)
    }

    /**
     * The dispatcher and routerLazy share routerMapLazy, so each key reaches the same receiver
     * whichever of the two is used.
     */
    internal val messengerLazy by lazy { BlePacketDispatcher(bleConnection, chunkSplitter, flexCodec, masterKey, aslCodec, logger, errorChannelLazy, routerMapLazy) }

    /**
     * The payload path of register reads its replies through this reader, with
     * responseTimeoutMillis as the limit.
     */
    internal val routerLazy by lazy { ByteReader(routerMapLazy) }

    /**
     * Runs the BLE packet dispatcher loop in the caller's coroutine until the link closes or the
     * coroutine is cancelled.
     */
    suspend fun startSessionJob() = StartSessionJobAction(this).invoke()

    /**
     * The upload check runs first, so when a job is active and the lock is also set,
     * UploadInProgress is thrown rather than the coverage error.
     */
    fun checkNotStarted() {
        if (coverageJob?.isActive == true) {
            throw MetricsUploadError.UploadInProgress
        }
        if (coverageTestLock.get()) {
            throw CoverageTestError.CoverageTestOngoingError
        }
    }

    /**
     * The follow-up is launched in a fresh scope, so the caller returns right after sendBytes.
     * Cancelling the caller does not cancel the delayed check. The endpointId parameter shadows
     * the property of the same name.
     */
    suspend fun sendPacket(endpointId: String, packet: ByteArray, messageId: Int) {
        bleConnection.sendBytes(chunkSplitter, packet, messageId)
        CoroutineScope(dispatcher).launch {
            // After the delay, the endpoint id's entry is deleted only when BLE support is not
            // reported.
            delay(AlexaUuids.pollIntervalMillis)
            if (!isSupported()) {
                keyManager.deleteBytes(endpointId)
            }
        }
    }

    suspend fun register(
        registrar: SidewalkRegistrar,
        strategy: DeregisterStrategy,
        registration: RegistrationService
    ): Pair<String, String> {
        return try {
            // The payload path runs only when BLE is supported and the beacon is in OOBE.
            // masterKey is then stored under the Sidewalk id.
            if (isSupported() && rawBeacon.isOobe()) {
                val res = registration.registerWithPayload(context, bleConnection, endpointId, chunkSplitter, dataFormat) { _, _ ->
                    routerLazy.readBytes(AlexaUuids.responseTimeoutMillis)
                }
                // Only the second element, the Sidewalk id, is used here. The whole pair is still
                // returned to the caller.
                val (_, sidewalkId) = res
                keyManager.storeBytes(sidewalkId, masterKey)
                res
            } else {
                // From here on, masterKey holds an empty array and dispatcherScope is cancelled.
                stopSession()
                val endpointFilter = EndpointFilter("", endpointId)
                val scanRes = bleConnection.scanByProfile(endpointFilter)
                // The reset happens only when the freshly scanned beacon is not in OOBE.
                if (!scanRes.rawBeacon.isOobe()) {
                    // The strategy supplies the reset timeout in milliseconds.
                    val timeout = strategy.resetTimeoutMillis()
                    registrar.deregisterAndReset(bleConnection, endpointFilter, timeout)
                }
                // The dispatcher stopped with the session, so the replies are read from the link.
                registration.registerDevice(context,
                    bleConnection, endpointFilter)
            }
        } finally {
            // The BLE link is dropped whether registration succeeded or not
            bleConnection.disconnect()
        }
    }

    /**
     * The empty-packet error is thrown before the try, so it reaches the caller as it is. Every
     * later failure is wrapped as a Step15 error.
     */
    suspend fun handleMessage(message: SidewalkMessage) {
        val packet = message.message
        if (packet.isEmpty()) {
            throw SecureCommunicationError.SecureCommunicationStep15Error { IllegalArgumentException("0-length packet") }
        }
        try {
            val messageDescriptor = message.descriptor
            val messageId = messageDescriptor.id
            // This when is used as a value with no else branch, so adding a MessageType case will
            // not compile until it is mapped here.
            // Get and Set carry the flag true; Notify and Response carry false.
            val (operation, responseRequired) = when (messageDescriptor.type) {
                MessageType.Get -> Pair(Operation.GetOperation.instance, true)
                MessageType.Set -> Pair(Operation.SetOperation.instance, true)
                MessageType.Notify -> Pair(Operation.NotifyOperation.instance, false)
                MessageType.Response -> Pair(Operation.ResponseOperation.instance, false)
            }
            val encoded = aslCodec.encode(responseRequired, messageId, operation, 1, 0, packet)
            // Each pair of hex digits becomes one byte. For example, "0AFF" splits into "0A" and
            // "FF", giving 10 and 255, and 255 becomes -1 after toByte. An odd-length id ends with
            // a one-digit chunk, and a non-hex digit throws, which the catch then wraps.
            val bytes = rawBeacon.txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
            // Only 0 disables the mode. Any other value, including a negative one, enables it.
            val mode = if (rawBeacon.frameIndicator == 0) Mode.Disabled else Mode.Enabled
            // Unlike the lazily built runner and dispatcher, this call reads the masterKey field
            // at send time, so it uses whatever stopSession last left there.
            val frame = flexCodec.encodeSecurely(endpointId, Chunk.SourceChunk(DelimiterBytes.apostrophe), Operand.EncodedOperand(bytes), mode, masterKey, encoded)
            // A message without an id is sent with Int.MIN_VALUE as the message id.
            if (messageId != null) {
                sendPacket(endpointId, frame, messageId)
            } else {
                sendPacket(endpointId, frame, Int.MIN_VALUE)
            }
        } catch (err: Throwable) {
            throw SecureCommunicationError.SecureCommunicationStep15Error { err.toAccessoryError() }
        }
    }

    /**
     * Readiness is queried on each call, so the delayed check in sendPacket sees the link state at
     * the end of the delay, not at send time.
     */
    fun isSupported(): Boolean {
        return bleConnection.bleManager.isLinkReady()
    }

    /**
     * If the runner has not been built yet, reaching the stop call creates it.
     */
    suspend fun stopCoverageTest() {
        if (!coverageTestLock.get()) {
            logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: Test is not started yet")
            return
        }
        // Interrupt the ongoing coverage test
        coverageSessionLazy.stopCoverageTest()
        logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: Stop testing")
    }

    /**
     * On every path the key ends up empty. If disconnect throws, the inner catch clears the key,
     * the outer catch clears it again and rethrows, and the scope is not cancelled.
     */
    suspend fun stopSession() {
        try {
            try {
                bleConnection.disconnect()
            } catch (disposeErr: Throwable) {
                masterKey = ByteArray(0)
                throw disposeErr
            }
            try {
                // Because the scope is lazy, cancelling it on a session that never used it first
                // creates it. Once cancelled, the scope starts no new coroutines.
                dispatcherScope.cancel()
            } catch (coroutineErr: Throwable) {
                masterKey = ByteArray(0)
                throw coroutineErr
            }
        } catch (jobErr: Throwable) {
            masterKey = ByteArray(0)
            throw jobErr
        }
        masterKey = ByteArray(0)
    }
}
