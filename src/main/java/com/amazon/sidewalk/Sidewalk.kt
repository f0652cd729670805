package com.amazon.sidewalk

import android.content.Context
import ble.SidewalkBleConnection
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.RegistrationDetail
import com.amazon.sidewalk.result.SidewalkResult
import app.coverage.SidewalkConnector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import app.scan.AccessoryDiscovery
import sidewalk.ConnectionRegisterErrorHandler
import sidewalk.DeviceRegisterErrorHandler
import sidewalk.DeviceRegistrationFlow
import sidewalk.DeviceResultMapFlow
import sidewalk.ScanErrorHandler
import sidewalk.SidewalkSdk
import sidewalk.connectionRegisterFlow
import app.sort.FlexCodec
import app.telemetry.TimeSyncClient
import app.transport.AslCodec

/**
 * Every public call delegates to the one SidewalkSdk built in init, with the environment fixed to
 * Prod.
 */
class Sidewalk(
    context: Context,
    authProvider: SidewalkAuthProvider,
    deregisterStrategy: DeregisterStrategy = DeregisterStrategy.DEFAULT
) {
    private val impl: SidewalkSdk

    init {
        impl = SidewalkSdk(
            context,
            authProvider,
            NetworkEnvironment.Prod,
            deregisterStrategy
        )
    }

    /**
     * Scan for Sidewalk devices.
     */
    fun scan(): Flow<SidewalkResult<SidewalkDevice>> {
        return impl.run {
            // The scan is a flow; devices are mapped and errors are handled by the chained
            // operators, so nothing is scanned until it is collected.
            peripheralScanner.scan("", "", "", AccessoryDiscovery.FilterType.MATCH_ALL, false)
                .let { DeviceResultMapFlow(it) }
                .catch { ScanErrorHandler(impl).handle(this, it) }
        }
    }

    /**
     * Secure connect to a Sidewalk device when the actual scanned device is not available.
     * e.g. Sidewalk devices on the transit network.
     *
     * @param smsn the sidewalkId of the target device
     */
    suspend fun secureConnectDevice(smsn: String): SidewalkResult<SidewalkConnection> {
        return impl.run {
            // Each call builds its own connector, BLE connection and codecs, so separate connects
            // do not share them; only aslSequenceNumber comes from impl.
            val connector = SidewalkConnector(
                context.applicationContext, authProvider,
                ringFFSProxyServiceV2,
                haloService, authMaterialsSyncer, accountCache, internalLogger
            )
            // The same connection and codecs are shared with the time sync client
            val connection = SidewalkBleConnection(
                context.applicationContext,
                peripheralScanner,
                internalLogger
            )
            val codec = FlexCodec(
                context.applicationContext,
                authMaterialsSyncer = authMaterialsSyncer,
                internalLogger
            )
            val aslCodec = AslCodec(internalLogger, aslSequenceNumber)
            // The time sync client gets the same connection, codec and aslCodec instances passed
            // to secureConnectBySmsn, so both run over one BLE link and one ASL codec.
            secureConnectBySmsn(
                smsn,
                connector = connector,
                bleConnection = connection,
                flexCodec = codec,
                aslCodec = aslCodec,
                timeSyncClient = TimeSyncClient(
                    context = context.applicationContext,
                    haloService = haloService,
                    authProvider = authProvider,
                    bleConnection = connection,
                    internalLogger, codec, aslCodec
                )
            )
        }
    }

    /**
     * Secure connect to a Sidewalk device using the scanned SidewalkDevice.
     */
    @Deprecated(
        message = "Please use secureConnectDevice(smsn) instead for simpler Amazon Sidewalk device management with consistent SMSN value.",
        replaceWith = ReplaceWith("secureConnectDevice(sidewalkDevice.truncatedSmsn)")
    )
    /**
     * Differs from secureConnectDevice only in taking a scanned descriptor, using
     * ringFFSProxyServiceV1 and calling secureConnectByDescriptor.
     */
    suspend fun secureConnect(descriptor: SidewalkDeviceDescriptor): SidewalkResult<SidewalkConnection> {
        return impl.run {
            val connector = SidewalkConnector(
                context.applicationContext, authProvider,
                ringFFSProxyServiceV1,
                haloService, authMaterialsSyncer, accountCache, internalLogger
            )
            // The same connection and codecs are shared with the time sync client
            val connection = SidewalkBleConnection(
                context.applicationContext,
                peripheralScanner,
                internalLogger
            )
            val codec = FlexCodec(
                context.applicationContext,
                authMaterialsSyncer = authMaterialsSyncer,
                internalLogger
            )
            val aslCodec = AslCodec(internalLogger, aslSequenceNumber)
            secureConnectByDescriptor(
                sidewalkDeviceDescriptor = descriptor,
                connector = connector,
                bleConnection = connection,
                flexCodec = codec,
                aslCodec = aslCodec,
                timeSyncClient = TimeSyncClient(
                    context = context.applicationContext,
                    haloService = haloService,
                    authProvider = authProvider,
                    bleConnection = connection,
                    internalLogger, codec, aslCodec
                )
            )
        }
    }

    /**
     * Registers a device when the device is not ready to be scanned at the time of registration.
     *
     * @param smsn the sidewalkId of the target device
     */
    suspend fun registerDevice(smsn: String): SidewalkResult<RegistrationDetail> {
        // A new BLE connection is made for each call; reading v2DeviceService creates the v2
        // device service on first use.
        return impl.registerDevice(
            smsn = smsn,
            SidewalkBleConnection(impl.context, impl.peripheralScanner, impl.internalLogger),
            impl.v2DeviceService,
            impl.accountCache
        )
    }

    /**
     * Register a secure connected Sidewalk device using the setup sidewalk connection.
     */
    suspend fun registerDevice(sidewalkConnection: SidewalkConnection): SidewalkResult<RegistrationDetail> {
        // No new connection is made here; the caller's connection is used with the v2 controller
        // and service.
        return impl.registerConnection(
            connection = sidewalkConnection,
            registrationController = impl.v2Controller,
            registrationService = impl.v2DeviceService
        )
    }

    /**
     * Register a Sidewalk device using the scanned device descriptor.
     */
    @Deprecated(
        message = "Please use registerDevice(smsn) instead for simpler Amazon Sidewalk device management with consistent SMSN value.",
        replaceWith = ReplaceWith("registerDevice(sidewalkDevice.truncatedSmsn)")
    )
    /**
     * Every value is read before the empty check, so v1DeviceService is created even for an
     * empty descriptor.
     */
    fun register(descriptor: SidewalkDeviceDescriptor): Flow<RegisterResult> {
        return impl.run {
            val bleConnection = SidewalkBleConnection(context, peripheralScanner, internalLogger)
            val deregistrar = v1Controller
            val registrar = v1DeviceService
            val keyManager = accountCache
            // An empty descriptor yields one Failure and the flow ends, with no registration
            // attempted.
            if (descriptor.isEmpty()) {
                flowOf(RegisterResult.Failure(SidewalkError.EmptyDeviceDescriptor))
            } else {
                // The flow is cold: registration starts on collection, and each new collector
                // repeats it.
                flow<RegisterResult> {
                    DeviceRegistrationFlow(descriptor, bleConnection, impl, deregistrar, registrar, keyManager).invoke(this)
                }.catch { DeviceRegisterErrorHandler(impl).handle(this, it) }
            }
        }
    }

    /**
     * Register a Sidewalk device using a managed SidewalkConnection.
     */
    @Deprecated(
        message = "Please use registerDevice(sidewalkConnection) instead for simpler Amazon Sidewalk device management with consistent SMSN value.",
        replaceWith = ReplaceWith("registerDevice(sidewalkConnection)")
    )
    fun register(sidewalkConnection: SidewalkConnection): Flow<RegisterResult> {
        return impl.run {
            val deregistrar = v1Controller
            val registrar = v1DeviceService
            // As with register(descriptor), nothing runs until the flow is collected.
            flow<RegisterResult> {
                emitAll(connectionRegisterFlow(sidewalkConnection, deregistrar, impl, registrar))
            }.catch { ConnectionRegisterErrorHandler(impl).handle(this, it) }
        }
    }

    /**
     * Performs remote authentication for transit device provisioning
     */
    suspend fun remoteCertificateProvisioningAuthenticate(request: CertificateSigningRequest): AuthenticateRemoteDeviceResult {
        return impl.authenticateRemoteDevice(request)
    }

    /**
     * Deregister a device or perform a factory reset of the device.
     *
     * @param smsn the sidewalkId of the target device
     * @param factoryReset the target device should be reset to factory default
     */
    suspend fun deregisterDevice(smsn: String, factoryReset: Boolean): SidewalkResult<Unit> {
        // Only the factory reset path needs a BLE connection to the device; plain deregistration
        // passes just the id.
        return if (factoryReset) {
            impl.deregisterDeviceAndReset(
                smsn = smsn,
                SidewalkBleConnection(impl.context, impl.peripheralScanner, impl.internalLogger)
            )
        } else {
            impl.deregisterDevice(smsn)
        }
    }

    /**
     * Deregister a device with the [sidewalkId] or perform a factory reset of the device when
     * [factoryReset] is true.
     */
    @Deprecated(
        message = "Please use deregisterDevice(smsn, factoryReset) instead for simpler Amazon Sidewalk device management with consistent SMSN value.",
        replaceWith = ReplaceWith("deregisterDevice(sidewalkDevice.truncatedSmsn, factoryReset)")
    )
    suspend fun deregister(sidewalkId: String, factoryReset: Boolean): SidewalkResult<Unit> {
        // Same split as deregisterDevice, but through the deregisterAndReset and deregister
        // paths.
        return if (factoryReset) {
            impl.deregisterAndReset(
                smsn = sidewalkId,
                SidewalkBleConnection(
                    impl.context,
                    impl.peripheralScanner,
                    impl.internalLogger
                )
            )
        } else {
            impl.deregister(sidewalkId)
        }
    }

    /**
     * Clear the local account state. Useful for testing purposes.
     */
    suspend fun clearAccountCache(): SidewalkResult<Unit> {
        // Clears only the account cache owned by this instance's impl.
        return impl.clearAccountCache(impl.accountCache)
    }

    companion object {
        /**
         * A callback will be called for log message writing.
         */
        var logger: SidewalkLogging?
            get() = SidewalkSdk.logger
            set(value) {
                // The logger lives on SidewalkSdk's companion, so it is shared by every Sidewalk
                // instance in the process.
                SidewalkSdk.logger = value
            }
    }
}
