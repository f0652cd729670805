/*
 * Drives a Bluetooth LE link to a Sidewalk accessory: it finds the device by scanning or by an
 * already known Bluetooth device, connects through SidewalkBleManager, then turns on notifications
 * and reads back the chunk sizes used for later writes. A typical session runs
 * establishConnection, enableNotifications, readNotificationResponse and then optionally
 * readDeviceInformationAndFeatures before sending data. The ChunkSplitter returned by
 * readNotificationResponse is what sendString and sendBytes need, so it has to be read before any
 * payload is sent. Failures are mostly rethrown as step-specific BleError or AccessoryError types
 * so callers can tell which stage failed.
 */
package ble

import accessory.AccessoryInfo
import accessory.EndpointFilter
import accessory.SmsnFilter
import accessory.TokenProvider
import android.content.Context
import app.chunk.ChunkSplitter
import app.chunk.LengthReader
import app.constants.AlexaUuids
import app.constants.ByteFormatter
import app.constants.toAccessoryError
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import app.scan.AccessoryDiscovery
import app.scan.PeripheralDevice
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.AccessoryError
import errors2.BleError
import errors2.ScanningError
import errors2.TransportV3ParsingError
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.ble.ktx.suspend

public class SidewalkBleConnection internal constructor(
    context: Context,
    private val peripheralScanner: AccessoryDiscovery,
    private val logger: SidewalkLogging,
    val bleManager: SidewalkBleManager
) {
    /**
     * Public entry point that builds its own SidewalkBleManager from the context and logger; the
     * internal constructor lets a manager be supplied instead.
     */
    public constructor(
        context: Context,
        peripheralScanner: AccessoryDiscovery,
        logger: SidewalkLogging
    ) : this(context, peripheralScanner, logger, SidewalkBleManager(context, logger))

    public suspend fun scanForDevice(
        name: String = "",
        endpointId: String = "",
        smsn: String = "",
        filterType: AccessoryDiscovery.FilterType = AccessoryDiscovery.FilterType.MATCH_ALL,
        timeout: Long = AlexaUuids.SCAN_TIMEOUT_MS_DEFAULT
    ): PeripheralDevice {
        // A name on its own is not accepted as a scan filter; at least one of endpointId or smsn
        // must be given.
        if (endpointId.isEmpty() && smsn.isEmpty()) throw AccessoryError.WrappedError { IllegalArgumentException("No endpoint ID or SMSN provided for device scanning.") }
        return try {
            // Null comes back both when the timeout expires and when the scan flow ends without
            // emitting, so both cases surface as ScanTimeoutError; only the first matching device
            // is used.
            withTimeoutOrNull(timeout) {
                peripheralScanner.scan(name, endpointId, smsn, filterType, true).firstOrNull()
            } ?: throw AccessoryError.ScanTimeoutError
        } catch (e: Throwable) {
            // The ScanTimeoutError thrown just above is also caught here and passes through
            // unchanged because it is already an AccessoryError.
            throw when (e) {
                is AccessoryError -> e
                is ScanningError -> AccessoryError.ScanFailedError { e }
                else -> AccessoryError.WrappedError { e }
            }
        }
    }

    public suspend fun scanByProfile(profile: TokenProvider): PeripheralDevice {
        // Branches are checked in order, so a profile matching more than one type is scanned by
        // the first match; an AccessoryInfo is scanned by its endpointId.
        return when (profile) {
            is EndpointFilter -> scanForDevice(endpointId = profile.endpointIdFilter)
            is SmsnFilter -> scanForDevice(smsn = profile.smsnFilter)
            is AccessoryInfo -> scanForDevice(endpointId = profile.endpointId)
            else -> throw AccessoryError.WrappedError { IllegalArgumentException("Unsupported profile $profile") }
        }
    }

    public suspend fun establishConnection(profile: TokenProvider): PeripheralDevice {
        try {
            logger.log(SidewalkLogLevel.DEBUG, "Establish BLE connection, profile=$profile")
            return when (profile) {
                is AccessoryInfo -> {
                    // AccessoryInfo already carries a Bluetooth device, so the first attempt
                    // connects to it directly without scanning.
                    val peripheral = PeripheralDevice(profile.name, profile.rssi, profile.bluetoothDevice, profile.rawBeacon, profile.authMaterial)
                    try {
                        bleManager.connectWithRetry(peripheral.bluetoothDevice)
                        peripheral
                    } catch (e: AccessoryError.ConnectTimeoutError) {
                        logger.log(SidewalkLogLevel.INFO, "Connect to $profile failed, error $e. Re-scan and re-connect it.")
                        scanAndConnect(profile)
                    }
                }

                else -> scanAndConnect(profile)
            }
        } catch (e: Throwable) {
            // Every failure, including those from the rescan fallback, is reported as
            // BleConnectionError.
            throw BleError.BleConnectionError { e.toAccessoryError() }
        }
    }

    suspend fun scanAndConnect(
        profile: TokenProvider
    ): PeripheralDevice {
        val peripheral = scanByProfile(profile)
        bleManager.connectWithRetry(peripheral.bluetoothDevice)
        return peripheral
    }

    suspend fun enableNotifications() {
        try {
            logger.log(SidewalkLogLevel.DEBUG, "Enable notification for read characteristic.")
            bleManager.awaitNotificationsEnabled()
        } catch (e: Throwable) {
            throw BleError.NotificationError { e.toAccessoryError() }
        }
    }

    suspend fun readNotificationResponse(): ChunkSplitter {
        try {
            val data = bleManager.receiveData()
            logger.log(SidewalkLogLevel.DEBUG, "Read response after enabling notification: ${data.joinToString("", transform = ByteFormatter)}.")
            // The response carries the two values that size the chunks.
            val (fragmentLength, transactionLength) = LengthReader.readLengths(SuspendingBitReader(ByteArraySource(data)))
            return ChunkSplitter(fragmentLength, transactionLength)
        } catch (e: Throwable) {
            throw when (e) {
                is TransportV3ParsingError -> BleError.MtuParseError { e }

                else -> BleError.UnexpectedBleError { e }
            }
        }
    }

    /**
     * Runs two write-then-read exchanges in sequence; the responses are only logged, not returned.
     * Each of the four steps throws its own error type, so the failing step can be identified.
     */
    suspend fun readDeviceInformationAndFeatures() {
        try {
            // Send command for getting device information.
            logger.log(SidewalkLogLevel.DEBUG, "Write device information (0000000002020814) to accessory.")
            // Each pair of hex characters is parsed in base 16 into one byte, so the 16-character
            // string becomes an 8-byte command.
            bleManager.sendBytes("0000000002020814".chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray())
        } catch (e: Throwable) {
            throw BleError.WriteDeviceInfoError { e.toAccessoryError() }
        }
        try {
            val deviceInformation = bleManager.receiveData()

            logger.log(SidewalkLogLevel.DEBUG, "Read response of device information: ${deviceInformation.joinToString("", transform = ByteFormatter)}.")
        } catch (e: Throwable) {
            throw BleError.ReadDeviceInfoError { e.toAccessoryError() }
        }
        try {
            // Send command for getting device features.
            logger.log(SidewalkLogLevel.DEBUG, "Write device features (000000000202081C) to accessory.")
            bleManager.sendBytes("000000000202081C".chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray())
        } catch (e: Throwable) {
            throw BleError.WriteFeaturesError { e.toAccessoryError() }
        }
        try {
            val deviceFeatures = bleManager.receiveData()

            logger.log(SidewalkLogLevel.DEBUG, "Read response of device features: ${deviceFeatures.joinToString("", transform = ByteFormatter)}.")
        } catch (e: Throwable) {
            throw BleError.ReadFeaturesError { e.toAccessoryError() }
        }
    }

    /**
     * Writing is delegated to the manager together with the splitter, which carries the fragment
     * and transaction lengths read from the notification response.
     */
    suspend fun sendString(splitter: ChunkSplitter, string: String) {
        bleManager.sendHexString(splitter, string)
    }

    suspend fun sendBytes(splitter: ChunkSplitter, byteArray: ByteArray, messageId: Int) {
        bleManager.writeChunks(splitter, byteArray, messageId)
    }

    suspend fun disconnect() {
        // Does nothing if the link is not ready, so calling this repeatedly or before connecting
        // has no effect.
        if (!bleManager.isLinkReady()) return
        try {
            logger.log(SidewalkLogLevel.INFO, "Stop BLE connection.")
            bleManager.disconnect().suspend()
        } catch (e: Throwable) {
            // Errors while disconnecting are logged and swallowed, so teardown never throws to the
            // caller.
            logger.log(SidewalkLogLevel.INFO, "Ignore the error when disconnecting BLE link, error=$e")
        }
    }
}
