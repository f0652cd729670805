/*
 * Puts the Sidewalk registration, deregistration, connection and remote-authentication flows
 * behind one facade whose public calls return result objects instead of throwing. The constructor
 * builds the network services for the chosen environment. The registration services, controllers,
 * profile service and account store are created lazily on first use and then shared. Each
 * operation validates its input and delegates to a v1 or v2 controller or service. Its catch turns
 * any Throwable into a SidewalkError, logs it at ERROR level and wraps it in a failure.
 */
package sidewalk

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import app.auth.AuthMaterialRepository
import app.constants.SequenceNumberGenerator
import app.constants.fetchAuthToken
import app.constants.haloServiceEndpoint
import app.constants.isValidHexId
import app.constants.proxyServiceEndpoint
import app.constants.ringClientsEndpoint
import app.constants.toDeviceDescriptorModel
import app.constants.toSidewalkError
import app.coverage.SidewalkConnector
import app.halo.CoverageTestRepository
import app.scan.AccessoryDiscovery
import app.secure.SecureStore
import app.secure.SidewalkIdentityStore
import app.sort.FlexCodec
import app.telemetry.TimeSyncClient
import app.transport.AslCodec
import accessory.EndpointFilter
import accessory.SmsnFilter
import ble.SidewalkBleConnection
import cloud.HaloService
import cloud.ProfileService
import cloud.ProxyService
import com.amazon.sidewalk.BuildConfig
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.NetworkEnvironment
import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.RegistrationDetail
import com.amazon.sidewalk.result.SidewalkResult
import fetch.RegistrationService
import fetch.SidewalkRegistrar

/**
 * Constructor defaults are evaluated in order, so authMaterialsSyncer and peripheralScanner get
 * whichever haloService, authProvider and internalLogger were passed or defaulted before them. The
 * default internalLogger forwards to the companion log.
 */
internal class SidewalkSdk(
    context: Context,
    val authProvider: SidewalkAuthProvider,
    environment: NetworkEnvironment,
    val deregisterStrategy: DeregisterStrategy,
    val internalLogger: SidewalkLogging = SidewalkLogging { level, message ->
        log(level, message)
    },
    val ringFFSProxyServiceV1: ProxyService = run {
        // Each default service is built from the application context, so the SDK never holds on to
        // an Activity. The endpoint call gives the base URL the service uses.
        val baseUrl = proxyServiceEndpoint(environment)
        ProxyService.createProxyService(context.applicationContext, "v1", baseUrl)
    },
    val ringFFSProxyServiceV2: ProxyService = run {
        val baseUrl = proxyServiceEndpoint(environment)
        // The v2 service differs from v1 only by its version string; both use the same proxy
        // endpoint for the environment.
        ProxyService.createProxyService(context.applicationContext, "v2", baseUrl)
    },
    val haloService: HaloService = run {
        val baseUrl = haloServiceEndpoint(environment)
        HaloService.create(context.applicationContext, baseUrl)
    },
    val ringClientsAPIService: RingClientsApiService = run {
        val baseUrl = ringClientsEndpoint(environment)
        RingClientsApiService.service(baseUrl)
    },
    val authMaterialsSyncer: AuthMaterialRepository =
        AuthMaterialRepository(context.applicationContext, haloService, authProvider, internalLogger),
    val peripheralScanner: AccessoryDiscovery =
        AccessoryDiscovery(context.applicationContext, authMaterialsSyncer, internalLogger),
    val aslSequenceNumber: SequenceNumberGenerator = SequenceNumberGenerator(SequenceNumberGenerator.WIDE_RANGE),
) {
    // Only the application context is kept, so an Activity handed in is not held.
    val context: Context = context.applicationContext
    val appContext: Context = this.context

    // Built on first access. Kotlin's default lazy mode synchronizes that first build, so
    // concurrent first reads share one instance.
    val v1DeviceService: RegistrationService by lazy {
        RegistrationService(authProvider, ringFFSProxyServiceV1, internalLogger)
    }

    val v2DeviceService: RegistrationService by lazy {
        RegistrationService(authProvider, ringFFSProxyServiceV2, internalLogger)
    }

    // ApiServiceFactory is the initializer, so this is always the production profile service,
    // whatever environment the SDK was created with.
    val pandaService: ProfileService by lazy(ApiServiceFactory)

    // Reading this also builds pandaService, because the store takes both the profile and ring
    // clients services along with the auth provider.
    val accountCache: SidewalkIdentityStore by lazy {
        SidewalkIdentityStore(
            appContext.applicationContext,
            pandaService,
            ringClientsAPIService,
            authProvider,
            internalLogger
        )
    }

    private val coverageTestRepository by lazy {
        CoverageTestRepository(appContext, authProvider, haloService, internalLogger)
    }

    // The v1 and v2 controllers differ only in their proxy service. Both share accountCache and
    // authMaterialsSyncer, so whichever controller is read first also builds the account store.
    val v1Controller by lazy {
        SidewalkRegistrar(authProvider, ringFFSProxyServiceV1, internalLogger, accountCache, authMaterialsSyncer)
    }

    val v2Controller by lazy {
        SidewalkRegistrar(authProvider, ringFFSProxyServiceV2, internalLogger, accountCache, authMaterialsSyncer)
    }

    init {
        internalLogger.log(
            SidewalkLogLevel.INFO,
            "Amazon Sidewalk Mobile SDK version=${BuildConfig.VERSION_NAME}"
        )
    }

    // Deregisters through the v2 controller using the strategy's reset timeout, and reports
    // success only when deregisterAndReset returns without throwing.
    suspend fun deregisterDeviceAndReset(
        smsn: String,
        bleConnection: SidewalkBleConnection
    ): SidewalkResult<Unit> {
        // Validate
        if (smsn.isValidHexId().not()) {
            // This return comes before the try, so the finally block does not run and an invalid
            // smsn leaves the BLE connection as it was.
            return SidewalkResult.Failure(SidewalkError.InvalidInputError("Invalid smsn."))
        }
        // The finally disconnects on success and failure alike, after the try or catch has
        // produced the result.
        return try {
            val resetTimeoutMs: Int = deregisterStrategy.resetTimeoutMillis()

            // The v2 paths use SmsnFilter, which pairs the smsn with the auth material repository;
            // the v1 paths build an EndpointFilter with an empty first argument instead.
            val endpointFilter = SmsnFilter(smsn, authMaterialsSyncer)
            v2Controller.deregisterAndReset(bleConnection, endpointFilter, resetTimeoutMs)
            SidewalkResult.Success(Unit)
        } catch (ex: Throwable) {
            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "deregisterDeviceAndReset() failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        } finally {
            // Disconnect
            bleConnection.disconnect()
        }
    }

    // v1 counterpart of deregisterDevice: no smsn check and no BLE connection, so nothing is
    // disconnected.
    suspend fun deregister(smsn: String): SidewalkResult<Unit> {
        return try {
            v1Controller.resetAndUnregisterDevice(EndpointFilter("", smsn))
            SidewalkResult.Success(Unit)
        } catch (ex: Throwable) {
            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "deregister() failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        }
    }

    // Mirrors deregisterDeviceAndReset through v1Controller. Because the reset timeout is read
    // inside the try, an exception from the strategy is also reported as a failure.
    suspend fun deregisterAndReset(
        smsn: String,
        bleConnection: SidewalkBleConnection
    ): SidewalkResult<Unit> {
        return try {
            // This v1 counterpart of deregisterDeviceAndReset does no smsn check, so any string
            // reaches the controller.
            v1Controller.deregisterAndReset(
                bleConnection,
                EndpointFilter("", smsn),
                deregisterStrategy.resetTimeoutMillis()
            )
            SidewalkResult.Success(Unit)
        } catch (ex: Throwable) {
            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "deregisterAndReset() failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        } finally {
            // Disconnect
            bleConnection.disconnect()
        }
    }

    // Deregisters without a BLE connection through the v2 controller. An invalid smsn fails fast
    // with InvalidInputError and is not logged.
    suspend fun deregisterDevice(smsn: String): SidewalkResult<Unit> {
        // Validate
        if (smsn.isValidHexId().not()) {
            return SidewalkResult.Failure(SidewalkError.InvalidInputError("Invalid smsn."))
        }
        return try {
            val endpointFilter = SmsnFilter(smsn, authMaterialsSyncer)
            v2Controller.resetAndUnregisterDevice(endpointFilter)
            SidewalkResult.Success(Unit)
        } catch (ex: Throwable) {
            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "deregisterDevice() failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        }
    }

    // Clears the store passed in, not the accountCache property, then clears the auth material
    // repository's cache. If the first step throws, the second is skipped.
    suspend fun clearAccountCache(accountCache: SidewalkIdentityStore): SidewalkResult<Unit> {
        return try {
            // Wipe the stored account preferences
            val secureStore = accountCache.secureStore()
            // The DataStore is looked up from the secure store's context, and edit suspends until
            // the cleared preferences are written.
            SecureStore.dataStore(secureStore.context).edit { it.clear() }

            authMaterialsSyncer.cache.clear()

            SidewalkResult.Success(Unit)
        } catch (ex: Throwable) {
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "Clear account cache failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        }
    }

    // Connects to the device matching the smsn through the supplied connector and the v2
    // controller. On success the BLE connection is left open for the returned SidewalkConnection.
    suspend fun secureConnectBySmsn(
        smsn: String,
        connector: SidewalkConnector,
        bleConnection: SidewalkBleConnection,
        flexCodec: FlexCodec,
        aslCodec: AslCodec,
        timeSyncClient: TimeSyncClient
    ): SidewalkResult<SidewalkConnection> {
        return try {
            // Validate
            if (smsn.isValidHexId().not()) {
                // This check sits inside the try, but returning a failure is not an exception, so
                // the catch's disconnect does not run on this path.
                return SidewalkResult.Failure(SidewalkError.InvalidInputError("Invalid smsn."))
            }

            val endpointFilter = SmsnFilter(smsn, authMaterialsSyncer)
            val sidewalkConnection = connector.connect(
                bleConnection,
                endpointFilter,
                flexCodec,
                aslCodec,
                timeSyncClient,
                v2Controller,
                deregisterStrategy
            )
            SidewalkResult.Success(sidewalkConnection)
        } catch (ex: Throwable) {
            // Disconnect
            bleConnection.disconnect()

            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "secureConnect() failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        }
    }

    // Same flow as secureConnectBySmsn, but the device is picked by a converted descriptor model
    // instead of an SmsnFilter, and an empty descriptor yields EmptyDeviceDescriptor.
    suspend fun secureConnectByDescriptor(
        sidewalkDeviceDescriptor: SidewalkDeviceDescriptor,
        connector: SidewalkConnector,
        bleConnection: SidewalkBleConnection,
        flexCodec: FlexCodec,
        aslCodec: AslCodec,
        timeSyncClient: TimeSyncClient
    ): SidewalkResult<SidewalkConnection> {
        return try {
            // Validate
            if (sidewalkDeviceDescriptor.isEmpty()) {
                return SidewalkResult.Failure(SidewalkError.EmptyDeviceDescriptor)
            }

            // Conversion happens inside the try, so a descriptor that fails to convert ends in the
            // catch, which disconnects and reports the error.
            val deviceDescriptorModel = sidewalkDeviceDescriptor.toDeviceDescriptorModel()
            val sidewalkConnection = connector.connect(
                bleConnection,
                deviceDescriptorModel,
                flexCodec,
                aslCodec,
                timeSyncClient,
                v2Controller,
                deregisterStrategy
            )
            SidewalkResult.Success(sidewalkConnection)
        } catch (ex: Throwable) {
            // Disconnect
            bleConnection.disconnect()

            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "secureConnect() failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        }
    }

    suspend fun registerDevice(
        smsn: String,
        bleConnection: SidewalkBleConnection,
        registrationService: RegistrationService,
        sidewalkAccountCache: SidewalkIdentityStore
    ): SidewalkResult<RegistrationDetail> {
        return try {
            // Validate
            if (smsn.isValidHexId().not()) {
                return SidewalkResult.Failure(SidewalkError.InvalidInputError("Invalid smsn."))
            }

            val endpointFilter = SmsnFilter(smsn, authMaterialsSyncer)
            // The scan runs over the supplied connection before any registration request, because
            // the beacon it returns decides whether registration is needed.
            val accessory = bleConnection.scanByProfile(endpointFilter)
            // Check if the device is OOBE
            val isOOBE = accessory.rawBeacon.isOobe()
            // A device not in OOBE state yields a success with AlreadyRegistered rather than an
            // error, and no registration request is sent.
            if (isOOBE.not()) {
                return SidewalkResult.Success(RegistrationDetail.AlreadyRegistered)
            }

            // Only the second component of the returned pair, sidewalkId, is used.
            val (_, sidewalkId) = registrationService.registerDevice(
                context = appContext,
                connection = bleConnection,
                accessoryTokenProvider = endpointFilter
            )

            // Delete the stored entry for the account
            runCatching { sidewalkAccountCache.deleteBytes(sidewalkId) }
            // The runCatching above swallows any failure of deleteBytes, so a finished
            // registration is not turned into a failure by the cleanup.
            SidewalkResult.Success(RegistrationDetail.RegistrationSucceeded)
        } catch (ex: Throwable) {
            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "registerDevice(smsn) failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        }
    }

    // Sends the certificate signing request to the v1 proxy service and copies five fields of the
    // parsed response into a success. Any exception from fetching the token, calling the service
    // or parsing becomes Failure.
    suspend fun authenticateRemoteDevice(request: CertificateSigningRequest): AuthenticateRemoteDeviceResult {
        return try {
            // Check auth
            val authToken = fetchAuthToken(authProvider)

            // Make request
            val headers = mapOf(
                "Content-Type" to "application/json",
                authToken.headerPair
            )
            val proxyResponse =
                ringFFSProxyServiceV1.authenticateRemoteDevice(
                    headers,
                    request.body
                )
            // handleResponse returns a pair, and only its second part, the parsed body, is read.
            val parsedResponse = ProxyService.handleResponse(proxyResponse).second
            AuthenticateRemoteDeviceResult.Success(
                ed25519Cert = parsedResponse.ed25519Cert,
                p256r1Cert = parsedResponse.p256r1Cert,
                signature = parsedResponse.signature,
                transactionId = parsedResponse.transactionId,
                requestHash = parsedResponse.requestHash,
            )
        } catch (ex: Throwable) {
            // Report error
            val error = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "remoteCertificateProvisioningAuthenticate() failed, error=$error"
            )
            AuthenticateRemoteDeviceResult.Failure(error)
        }
    }

    // Registers an already open connection, reusing the beacon held by its secure communicator
    // instead of scanning again.
    suspend fun registerConnection(
        connection: SidewalkConnection,
        registrationController: SidewalkRegistrar,
        registrationService: RegistrationService
    ): SidewalkResult<RegistrationDetail> {
        return try {
            // The cast throws ClassCastException for any other SidewalkConnection implementation,
            // and the catch turns that into a failure result.
            val connectionImpl = connection as SidewalkConnectionImpl
            if (connectionImpl.secureCommunicator.rawBeacon.isOobe().not()) {
                return SidewalkResult.Success(RegistrationDetail.AlreadyRegistered)
            }
            connectionImpl.secureCommunicator.register(
                registrationController,
                deregisterStrategy,
                registrationService
            )

            SidewalkResult.Success(RegistrationDetail.RegistrationSucceeded)
        } catch (ex: Throwable) {
            // Report error
            val sidewalkError = ex.toSidewalkError()
            internalLogger.log(
                SidewalkLogLevel.ERROR,
                "registerDevice(SidewalkConnection) failed, error=$sidewalkError"
            )
            SidewalkResult.Failure(sidewalkError)
        }
    }

    companion object {
        /**
         * Optional external sink, shared by all instances. While it is null, messages reach only
         * Android's log. As a public mutable JvmField it can be assigned directly from Java.
         */
        @JvmField
        var logger: SidewalkLogging? = null

        @JvmStatic
        fun log(level: SidewalkLogLevel, message: String) {
            val TAG = "SidewalkSDKAndroid"
            // ERROR goes to Log.e and every other level except DEBUG goes to Log.i. The DEBUG
            // branch returns, so debug messages skip the external logger too.
            when (level) {
                is SidewalkLogLevel.ERROR -> Log.e(TAG, message)
                // Debug messages are dropped entirely
                is SidewalkLogLevel.DEBUG -> return

                else -> Log.i(TAG, message)
            }
            // Forwarded after the Android log call with the original level, which at this point is
            // never DEBUG.
            logger?.log(level, message)
        }
    }

}
