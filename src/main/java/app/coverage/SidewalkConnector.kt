package app.coverage

import android.content.Context
import app.auth.AuthMaterialRepository
import app.chunk.ChunkSplitter
import cloud.HaloService
import cloud.ProxyService
import app.constants.LocationProvider
import app.gps.TimeDeltaStore
import app.secure.SidewalkIdentityStore
import app.scan.PeripheralDevice
import app.sort.FlexCodec
import app.telemetry.TimeSyncClient
import app.transport.AslCodec
import ble.SidewalkBleConnection
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.register.DataFormat
import accessory.EndpointFilter
import accessory.TokenProvider
import errors2.BleError
import errors2.SecureCommunicationError
import errors2.StorageError
import fetch.SidewalkRegistrar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sidewalk.SidewalkConnectionImpl
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Obtains the connection to a Sidewalk device.
 *
 * @property context Used for the associated context of the device connection.
 * @property authProvider Sidewalk authentication provider implementation instance.
 * @property ringFFSProxyService Integration for the proxied ring services.
 * @property haloService Halo sidewalk service implementation.
 * @property authMaterialsSyncer Repository for syncing authentication materials.
 * @property keyManager Used to persist the Sidewalk master key.
 * @property logger Logger for Sidewalk.
 */
internal class SidewalkConnector(
    private val context: Context,
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: ProxyService,
    private val haloService: HaloService,
    private val authMaterialsSyncer: AuthMaterialRepository,
    private val keyManager: SidewalkIdentityStore,
    private val logger: SidewalkLogging,
) {

    /**
     * Connect to the Sidewalk peripheral and obtain the corresponding [SidewalkConnection].
     *
     * @param bleConnection Initialized Bluetooth connection.
     * @param tokenProvider Provides the target Sidewalk device.
     * @param flexCodec The initialized Flex codec.
     * @param aslCodec The initialized ASL codec.
     */
    suspend fun connect(
        bleConnection: SidewalkBleConnection,
        tokenProvider: TokenProvider,
        flexCodec: FlexCodec,
        aslCodec: AslCodec,
        timeSyncClient: TimeSyncClient,
        sidewalkRegistrar: SidewalkRegistrar,
        deregisterStrategy: DeregisterStrategy,
    ): SidewalkConnection {
        // Establish and start the Bluetooth connection.
        val peripheralDevice = bleConnection.establishConnection(tokenProvider)
        // Check data format compatibility.
        val beacon = peripheralDevice.rawBeacon
        val dataFormatVersion = beacon.advFormatVersion.name
        // Only the "ASL" format is accepted. Anything else fails before notifications are enabled
        // or anything is read from the device.
        if (dataFormatVersion != "ASL") {
            throw BleError.UnsupportedDataFormatError(dataFormatVersion, beacon.flags)
        }
        // Built only after the check above, so its version is always "ASL".
        val dataFormat = DataFormat(dataFormatVersion, beacon.flags)
        // Enable notifications on the connection.
        bleConnection.enableNotifications()
        // Read the first response from the connection.
        val chunkSplitter = bleConnection.readNotificationResponse()
        bleConnection.readDeviceInformationAndFeatures()
        // Obtain the device token.
        val endpoint = peripheralDevice.authMaterial.deviceRef
        // The endpoint id also keys the stored master key.
        val endpointId = peripheralDevice.endpointId
        val truncatedSmsn = peripheralDevice.truncatedSmsn
        val txId = beacon.txId
        // State 3: sync the time, then reconnect.
        if (beacon.deviceMode == 3) {
            // Obtain the time delta.
            val timeDelta = fetchTimeDelta(
                timeSyncClient,
                peripheralDevice,
                chunkSplitter,
                sidewalkRegistrar,
                deregisterStrategy)
            // Cache the time delta.
            TimeDeltaStore.storeTimeDelta(context, timeDelta)
            // The time delta is cached before disconnecting, so it is kept even if the reconnect
            // below fails.
            bleConnection.disconnect()
            // This delay suspends rather than blocks, so cancelling the caller here stops the
            // reconnect.
            delay(1_000L)
            // Reconnect.
            val retryTokenProvider = EndpointFilter(peripheralDevice.name, endpoint)
            // Recursive reconnect with a filter on this device's name and endpoint. The code sets
            // no depth limit, so it repeats until the reconnected beacon reports a state other
            // than 3, and each pass syncs time again.
            return connect(
                bleConnection,
                retryTokenProvider,
                flexCodec,
                aslCodec,
                timeSyncClient,
                sidewalkRegistrar,
                deregisterStrategy)
        }
        // Initialize registrar.
        val registrar = DeviceRegistrar(
            context,
            authProvider,
            ringFFSProxyService,
            bleConnection,
            chunkSplitter,
            keyManager,
            logger = logger,
            flexCodec,
            aslCodec,
            sidewalkRegistrar,
            deregisterStrategy)
        // Register for standard beacons, else use the stored master key or register anew.
        val haloRegistrationRequired = !beacon.isNotStandardType()
        // Standard beacons always register again, confirm it and derive the key, but never read or
        // write the stored key. Only non-standard beacons reuse a key stored under this endpoint id.
        val masterKey = if (haloRegistrationRequired) {
            val registration = registrar.register(txId, endpointId, dataFormat, beacon)
            registrar.confirmRegistration(endpointId, registration, txId, beacon)
            registrar.deriveMasterKey(registration)
        } else {
            val storedKey = try {
                keyManager.loadBytes(endpointId)
            } catch (_: StorageError.RetrieveFailure) {
                // A failed read is treated like a missing key, so it falls through to a full
                // registration instead of failing the connection.
                byteArrayOf()
            }
            // An empty stored key also counts as absent.
            if (storedKey.isNotEmpty()) {
                storedKey
            } else {
                // Order matters here. Key material is applied before registering, and registration
                // is confirmed before the master key is derived.
                val (challenge, answer) = registrar.requestKeyMaterial(endpointId, truncatedSmsn)
                registrar.applyKeyMaterial(endpointId, challenge, answer)
                val registration = registrar.register(txId, endpointId, dataFormat, beacon)
                registrar.confirmRegistration(endpointId, registration, txId, beacon)
                val newKey = registrar.deriveMasterKey(registration)
                // The key is stored only after every step above has succeeded. If any of them
                // throws, nothing is stored and the next connect runs this path again.
                keyManager.storeBytes(endpointId, newKey)
                newKey
            }
        }
        val sidewalkSession = SidewalkSession(
            context = context,
            deviceName = peripheralDevice.name,
            endpointId = endpointId,
            truncatedSmsn = truncatedSmsn,
            rawBeacon = beacon,
            dataFormat = dataFormat,
            bleConnection = bleConnection,
            chunkSplitter = chunkSplitter,
            keyManager = keyManager,
            masterKey = masterKey,
            flexCodec = flexCodec,
            aslCodec = aslCodec,
            authProvider = authProvider,
            authMaterialsSyncer = authMaterialsSyncer,
            haloService = haloService,
            logger = logger,
            coverageTestLock = AtomicBoolean(false),
            locationProvider = LocationProvider(context),
            deregistrar = sidewalkRegistrar,
            deregisterStrategy = deregisterStrategy)
        // Start the sidewalk session job.
        sidewalkSession.dispatcherScope.launch { sidewalkSession.startSessionJob() }
        // Returns without waiting for the session job launched above, which keeps running in the
        // session's own scope.
        return  SidewalkConnectionImpl(sidewalkSession, logger)
    }

    /**
     * Call the time sync client to obtain the time delta.
     *
     * @param timeSyncClient Initialized time sync client.
     * @param peripheralDevice The connected peripheral device.
     * @param chunkSplitter The chunk splitter.
     *
     * @return The time delta; any error is wrapped in a SecureCommunicationError.
     */
    private suspend fun fetchTimeDelta(
        timeSyncClient: TimeSyncClient,
        peripheralDevice: PeripheralDevice,
        chunkSplitter: ChunkSplitter,
        sidewalkRegistrar: SidewalkRegistrar,
        deregisterStrategy: DeregisterStrategy,
    ): Long {
        val result = runCatching {
            timeSyncClient.syncTime(peripheralDevice, chunkSplitter, sidewalkRegistrar, deregisterStrategy)
        }
        // Every failure from syncTime is rethrown as this step's error, with the original error
        // supplied by the lambda.
        return result.getOrElse { error ->
            throw SecureCommunicationError.SecureCommunicationStep19Error { error }
        }
    }

}
