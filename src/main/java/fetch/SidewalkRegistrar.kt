/*
 * Deregisters a Sidewalk device through numbered steps, each of which wraps its failure in its own
 * DeregisterFlowError. Step one scans and connects over BLE, step two asks the proxy service to
 * unregister the endpoint and return a reset command, and step three writes that command to the
 * device. Step five scans until the device reappears in OOBE mode, after which local key and auth
 * material are deleted. If scanning or connecting fails, the device is unregistered by the id from
 * the token provider, without a factory reset. Only the passed-in connection and the ChunkSplitter
 * returned on connect are shared between steps.
 */
package fetch

import accessory.AccessoryInfo
import accessory.TokenProvider
import app.auth.AuthMaterialRepository
import app.chunk.ChunkSplitter
import app.constants.fetchAuthToken
import app.constants.toAccessoryError
import app.constants.toRequestError
import app.scan.AccessoryDiscovery
import app.scan.PeripheralDevice
import app.secure.SidewalkIdentityStore
import ble.SidewalkBleConnection
import cloud.ProxyService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.register.DeregisterRequest
import errors2.AccessoryError
import errors2.DeregisterFlowError
import errors2.RequestingError
import errors2.ServerError

/**
 * @nodoc
 *
 * The `SidewalkRegistrar` class is responsible for resetting and deregistering Sidewalk devices.
 * It manages device scanning, connecting, unregistering and resetting processes.
 *
 */
internal class SidewalkRegistrar(
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: ProxyService,
    private val logger: SidewalkLogging,
    private val keyManager: SidewalkIdentityStore,
    private val authMaterialsSyncer: AuthMaterialRepository
) {
    /**
     * Builds a request from a freshly fetched token and sends it as header and body to
     * unregisterEdgeDevice. Returns the response's halo commands, which may be null. Callers
     * choose the flags: fetchResetCommand sends (true, true), resetAndUnregisterDevice sends
     * (true, false) and clearCache sends (false, false). Failures are not caught here, so each
     * caller wraps them as it needs.
     */
    private suspend fun deregisterDevice(
        logicalDeviceId: String,
        frameworkReset: Boolean,
        factoryReset: Boolean
    ): List<String>? {
        // A new auth token is fetched for every request.
        val authToken = fetchAuthToken(authProvider)
        val deregisterRequest = DeregisterRequest(
            authToken,
            logicalDeviceId,
            frameworkReset,
            factoryReset
        )
        val (header, body) = deregisterRequest
        val proxyServiceResponse = ringFFSProxyService.unregisterEdgeDevice(header, body)
        // The first element of the handled pair is discarded; only the response body is read.
        val (_, response) = ProxyService.handleResponse(proxyServiceResponse)
        return response.haloCommands
    }

    /**
     * A write failure becomes StepThreeError, while a failed read of the reply is only logged. The
     * finally block disconnects whether the write succeeds or fails, so waitForOobeMode always
     * runs after the connection is closed.
     */
    private suspend fun sendResetCommand(
        bleConnection: SidewalkBleConnection,
        chunkSplitter: ChunkSplitter,
        resetCommand: String
    ) {
        try {
            try {
                bleConnection.sendString(
                    splitter = chunkSplitter,
                    string = resetCommand
                )

                // This read has its own catch so that a read failure never reaches the outer catch
                // and is never turned into StepThreeError.
                try {
                    bleConnection.bleManager.readAccessoryStream(splitter = chunkSplitter)
                } catch (e: Throwable) {
                    // a failed read of the RESET response is only logged
                    logger.log(SidewalkLogLevel.INFO, "Read RESET failed and ignore it, error=$e")
                }
            } catch (e: Throwable) {
                logger.log(SidewalkLogLevel.ERROR, "Write RESET command failed, error=$e")
                throw DeregisterFlowError.StepThreeError { e.toAccessoryError() }
            }
        } finally {
            bleConnection.disconnect()
        }
    }

    /**
     * Scans for the same device and fails with StepFiveError unless it is found in OOBE mode
     * within the clamped timeout.
     */
    private suspend fun waitForOobeMode(
        bleConnection: SidewalkBleConnection,
        timeoutMillis: Int,
        logicalDeviceId: String,
        smsn: String
    ) {
        var resetTimeoutMillis = timeoutMillis
        resetTimeoutMillis = resetTimeoutMillis.coerceAtMost(DeregisterStrategy.RESET_TIMEOUT_MAX)
        // The upper bound is applied before the lower bound. A caller passing 0 therefore scans
        // for RESET_TIMEOUT_MIN, and if MIN exceeded MAX, MIN would win.
        resetTimeoutMillis = resetTimeoutMillis.coerceAtLeast(DeregisterStrategy.RESET_TIMEOUT_MIN)
        val scanTimeoutMillis = resetTimeoutMillis.toLong()

        try {
            // The scan must match exactly one device, by both endpoint id and smsn.
            val device = bleConnection.scanForDevice(
                endpointId = logicalDeviceId,
                smsn = smsn,
                filterType = AccessoryDiscovery.FilterType.MATCH_ONE,
                timeout = scanTimeoutMillis
            )
            // A device that is found but not in OOBE mode is still a failure. This error, together
            // with any scan failure or timeout, is caught below and converted to StepFiveError.
            if (!device.rawBeacon.isOobe()) {
                throw AccessoryError.NotInOobeError {
                    Throwable("Current mode is ${device.rawBeacon.deviceMode}," +
                            " resetTimeoutMillis is $scanTimeoutMillis")
                }
            }
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Device(smsn=$smsn) isn't in OOBE mode, error=$e")
            throw DeregisterFlowError.StepFiveError { e.toAccessoryError() }
        }
    }

    /**
     * Runs only after OOBE mode is confirmed. It sends a (false, false) deregistration and then
     * deletes the stored key bytes and auth material keyed by the logical device id. Every failure
     * is logged and none is thrown, so the reset still counts as complete.
     */
    private suspend fun clearCache(logicalDeviceId: String) {
        try {
            deregisterDevice(logicalDeviceId, false, false)
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Request unregisterEdgeDevice(false, false) fails, error=$e")
        }

        try {
            keyManager.deleteBytes(logicalDeviceId)
            authMaterialsSyncer.deleteBySmsn(logicalDeviceId)
        } catch (e: Throwable) {
            // ignore cache clearing failures
            logger.log(SidewalkLogLevel.INFO, "Ignore clearing cache failure, error=$e")
        }
    }

    /**
     * The order is required: command, then OOBE check, then cache clearing. An exception from
     * either of the first two propagates and skips clearCache, so local material is kept when the
     * device may not have reset.
     */
    private suspend fun resetDevice(
        resetCommand: String,
        timeoutMillis: Int,
        bleConnection: SidewalkBleConnection,
        chunkSplitter: ChunkSplitter,
        logicalDeviceId: String,
        smsn: String
    ) {
        sendResetCommand(
            bleConnection = bleConnection,
            chunkSplitter = chunkSplitter,
            resetCommand = resetCommand
        )
        waitForOobeMode(
            bleConnection = bleConnection,
            timeoutMillis = timeoutMillis,
            logicalDeviceId = logicalDeviceId,
            smsn = smsn
        )
        clearCache(logicalDeviceId)
    }

    /**
     * Never returns normally. It throws CommandDeniedDeviceReset when the reset sequence
     * completes, and FactoryResetDevice when any part of it throws. Callers must treat both errors
     * as outcomes.
     */
    internal suspend fun resetDeviceAfterFailure(
        resetCommand: String,
        timeoutMillis: Int,
        bleConnection: SidewalkBleConnection,
        chunkSplitter: ChunkSplitter,
        logicalDeviceId: String,
        smsn: String
    ) {
        try {
            resetDevice(
                resetCommand = resetCommand,
                timeoutMillis = timeoutMillis,
                bleConnection = bleConnection,
                chunkSplitter = chunkSplitter,
                logicalDeviceId = logicalDeviceId,
                smsn = smsn
            )
        } catch (e: Throwable) {
            logger.log(
                SidewalkLogLevel.ERROR,
                "Device needs factory reset but an error occurred when resetting device. ${e.message}"
            )
            throw SidewalkError.FactoryResetDevice
        }
        throw SidewalkError.CommandDeniedDeviceReset
    }

    /**
     * Only the first halo command is used; any further commands are ignored.
     */
    private suspend fun fetchResetCommand(logicalDeviceId: String): String {
        try {
            val haloCommands =
                deregisterDevice(logicalDeviceId, frameworkReset = true, factoryReset = true)
            // A null or empty list raises InvalidResponseError. The catch below wraps it, like
            // network errors, into StepTwoError through toRequestError.
            if (haloCommands.isNullOrEmpty()) {
                throw RequestingError.InvalidResponseError {
                    ServerError.UnexpectedCommandCountError
                }
            }
            return haloCommands[0]
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Request unregisterEdgeDevice(true, true) failed, error=$e")
            throw DeregisterFlowError.StepTwoError { e.toRequestError() }
        }
    }

    /**
     * Copies the scanned peripheral's fields into AccessoryInfo, connects, enables notifications
     * and reads the notification response. That response is the ChunkSplitter returned; device
     * information and features are read after it is obtained. Any failure becomes StepOneError
     * carrying the original throwable unconverted.
     */
    private suspend fun connectDevice(
        bleConnection: SidewalkBleConnection,
        peripheralDevice: PeripheralDevice
    ): ChunkSplitter {
        return try {
            bleConnection.run {
                establishConnection(
                    AccessoryInfo(
                        name = peripheralDevice.name,
                        endpointId = peripheralDevice.endpointId,
                        rssi = peripheralDevice.rssi,
                        bluetoothDevice = peripheralDevice.bluetoothDevice,
                        rawBeacon = peripheralDevice.rawBeacon,
                        authMaterial = peripheralDevice.authMaterial
                    )
                )
                enableNotifications()
                readNotificationResponse().also { readDeviceInformationAndFeatures() }
            }
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Connect device failed, error=$e, fallback to unregister device without factory reset.")
            throw DeregisterFlowError.StepOneError { e}
        }
    }

    /**
     * Finds the device matching the token provider's profile; any failure becomes StepOneError.
     */
    private suspend fun scanDevice(
        bleConnection: SidewalkBleConnection,
        tokenProvider: TokenProvider
    ): PeripheralDevice {
        return try {
            bleConnection.scanByProfile(tokenProvider)
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Scan device failed, error=$e, fallback to unregister device without factory reset.")
            throw DeregisterFlowError.StepOneError { e }
        }
    }

    /**
     * Factory-resets and unregisters a Sidewalk device over the given Bluetooth connection.
     *
     * @param bleConnection Bluetooth connection to Sidewalk-capable devices in sidewalk ecosystem.
     * @param tokenProvider Provider used for scanning and, when the device can't be reached, for unregistering it.
     * @param timeoutMillis The timeout duration for the operation, in milliseconds.
     */
    internal suspend fun deregisterAndReset(
        bleConnection: SidewalkBleConnection,
        tokenProvider: TokenProvider,
        timeoutMillis: Int
    ) {
        // These are declared outside the try so they stay definitely assigned below it. The catch
        // always rethrows, so later code runs only when both scan and connect succeeded.
        val peripheralDevice: PeripheralDevice
        val chunkSplitter: ChunkSplitter
        try {
            peripheralDevice = scanDevice(bleConnection, tokenProvider)
            chunkSplitter = connectDevice(bleConnection, peripheralDevice)
        } catch (e: Throwable) {
            // the device can't be reached, so it is only unregistered
            resetAndUnregisterDevice(tokenProvider)
            // The StepOneError is rethrown after the fallback. If the fallback itself throws
            // StepZeroError or StepTwoError, that error propagates instead.
            throw e
        }
        // The endpoint id serves as the logical device id for the server request and cache
        // clearing, while the truncated smsn is used only to match the OOBE scan.
        val resetCommand = with(peripheralDevice) {
            fetchResetCommand(endpointId)
        }
        resetDevice(
            resetCommand = resetCommand,
            timeoutMillis = timeoutMillis,
            bleConnection = bleConnection,
            chunkSplitter = chunkSplitter,
            logicalDeviceId = peripheralDevice.endpointId,
            smsn = peripheralDevice.truncatedSmsn
        )
    }

    /**
     * Unregisters the device whose id is supplied by the given provider, without a factory reset.
     *
     * @param tokenProvider The [TokenProvider] supplying the logical device id.
     */
    internal suspend fun resetAndUnregisterDevice(tokenProvider: TokenProvider) {
        // The token is the logical device id. A null token fails the non-null assertion, and that
        // failure, like any thrown by fetchToken, becomes StepZeroError.
        val logicalDeviceId = try {
            tokenProvider.fetchToken()!!
        } catch (e: Throwable) {
            throw DeregisterFlowError.StepZeroError { e }
        }

        try {
            // Requests a framework reset without a factory reset, and any halo commands returned
            // are ignored.
            deregisterDevice(logicalDeviceId = logicalDeviceId, frameworkReset = true, factoryReset = false)
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Request unregisterEdgeDevice(true, false) fails, error=$e")
            throw DeregisterFlowError.StepTwoError { e.toRequestError() }
        }
    }
}
