/*
 * Converts one scan result into a ScannedDevice through its ScanCallback. It reports each
 * Bluetooth address once, using the callback's seenDevices map, and routes any conversion error to
 * the callback's onError after logging it.
 */
package app.scan

import com.amazon.sidewalk.SidewalkLogLevel
import no.nordicsemi.android.support.v18.scanner.ScanResult

class ScanResultHandler(
    private val callback: ScanCallback,
    private val result: ScanResult
) {
    suspend fun handle() {
        try {
            // Conversion runs before the duplicate check, so a bad beacon raises an error even
            // from an address already seen.
            val scannedDevice: ScannedDevice = callback.toScannedDevice(result)

            // Report the device only if this is the first time we are seeing it
            val address = result.device.address
            if (!callback.seenDevices.containsKey(address)) {
                callback.seenDevices[address] = result
                callback.logger.log(SidewalkLogLevel.INFO, "found address=$address")
                callback.onDevice(scannedDevice)
            }
        } catch (ex: Throwable) {
            callback.logger.log(
                SidewalkLogLevel.INFO,
                "Scan failed because of invalid beacon, error=$ex"
            )
            callback.onError(ex)
        }
    }
}
