/*
 * Turns BLE scan callbacks into parsed devices or ScanningErrors. Each result is handled
 * synchronously on the callback thread by a ScanResultHandler, which is given this callback
 * object. Scan failures are logged, then mapped from the library's error code.
 */
package app.scan

import app.constants.ByteFormatter
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.AccessoryError
import errors2.ScanningError
import kotlinx.coroutines.runBlocking
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Receives the results of one scan. Each result is turned into a [ScannedDevice] by
 * [toScannedDevice] and handed to [onDevice] once per address; parse and scan failures go to
 * [onError].
 */
class ScanCallback(
    val logger: SidewalkLogging,
    val onDevice: (ScannedDevice) -> Unit,
    val onError: (Throwable) -> Unit
) : no.nordicsemi.android.support.v18.scanner.ScanCallback() {
    val seenDevices: MutableMap<String, ScanResult> = mutableMapOf()

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // The handler never suspends, so this returns as soon as the result is handled.
        runBlocking { ScanResultHandler(this@ScanCallback, result).handle() }
    }

    override fun onScanFailed(errorCode: Int) {
        logger.log(SidewalkLogLevel.ERROR, "Scan failed, errorCode=$errorCode")
        // Only three failure codes get their own error. Every other code, known or not, maps to
        // BluetoothInternalError.
        onError(
            when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> ScanningError.DuplicateScanError
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> ScanningError.AppRegistrationError
                SCAN_FAILED_FEATURE_UNSUPPORTED -> ScanningError.PowerOptimizedScanUnsupportedError
                else -> ScanningError.BluetoothInternalError
            }
        )
    }

    /**
     * Reads the beacon from the manufacturer specific data, whose 16-bit id must be the service
     * UUID 0xFE03. After the id: byte 0 holds the format version (high nibble) and the message
     * type (low nibble); byte 1 the battery level (bits 7-6), the device mode (bits 5-4) and the
     * frame indicator (bits 3-0); byte 2 the flags; byte 3 the length n of the tx id, which follows
     * in n bytes; the remaining bytes are the specific payload.
     */
    fun toScannedDevice(result: ScanResult): ScannedDevice {
        // A result without a scan record is treated the same as one without manufacturer data.
        val manufacturerData = result.scanRecord?.manufacturerSpecificData
        if (manufacturerData == null || manufacturerData.size() == 0) {
            throw AccessoryError.BeaconParseError(MissingManufacturerDataError)
        }
        // Only the first manufacturer entry is read, and any further entries are ignored.
        val uuid = manufacturerData.keyAt(0)
        if (uuid != SERVICE_UUID_16) {
            throw AccessoryError.BeaconParseError(InvalidUuidError(uuid))
        }
        val data = manufacturerData.valueAt(0)
        val rawBeacon = try {
            // The length is read unsigned, from 0 to 255. Data shorter than 4 bytes, or a tx id
            // length reaching past the end, throws IndexOutOfBoundsException, which the catch
            // turns into a BeaconParseError.
            val txIdLength = data[3].toInt() and 0xFF
            // Example: data 0x21 0x9A 0x05 0x02 0xAB 0xCD gives version 2, message type 1, battery
            // 2, device mode 1, flags 5, and frame indicator 10. The tx id comes from the bytes AB
            // CD, and the specific payload is empty.
            RawBeacon(
                advFormatVersion = ProtocolName(data[0].toInt() shr 4 and 0x0F),
                messageType = data[0].toInt() and 0x0F,
                batteryLevel = data[1].toInt() shr 6 and 0x03,
                deviceMode = data[1].toInt() shr 4 and 0x03,
                flags = data[2].toInt() and 0xFF,
                frameIndicator = data[1].toInt() and 0x0F,
                txId = data.copyOfRange(4, 4 + txIdLength).joinToString("", transform = ByteFormatter),
                specificPayload = data.copyOfRange(4 + txIdLength, data.size)
            )
        } catch (e: IndexOutOfBoundsException) {
            throw AccessoryError.BeaconParseError { e }
        }
        // A missing device name becomes an empty string rather than null.
        return ScannedDevice(
            name = result.scanRecord?.deviceName ?: "",
            bluetoothDevice = result.device,
            rawBeacon = rawBeacon,
            rssi = result.rssi
        )
    }

    private companion object {
        const val SERVICE_UUID_16 = 0xFE03
    }
}
