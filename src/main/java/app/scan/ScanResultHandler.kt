package app.scan

import com.amazon.sidewalk.SidewalkLogLevel
import no.nordicsemi.android.support.v18.scanner.ScanResult

class ScanResultHandler(
    private val scanner: ScanCallback,
    private val result: ScanResult
) {
    /**
     * A bad result is reported through onError and does not stop later results from being handled.
     */
    suspend fun handle() {
        try {
            val scannedDevice: ScannedDevice = scanner.toScannedDevice(result)

            // Report the device only if this is the first time we are seeing it
            val address = result.device.address
            // Devices are deduplicated by address; conversion runs first, so an invalid beacon
            // from a device already seen still reports an error.
            if (!scanner.seenDevices.containsKey(address)) {
                scanner.seenDevices[address] = result
                scanner.logger.log(SidewalkLogLevel.INFO, "found address=$address")
                scanner.onDevice(scannedDevice)
            }
        } catch (ex: Throwable) {
            scanner.logger.log(
                SidewalkLogLevel.INFO,
                "Scan failed because of invalid beacon, error=$ex"
            )
            scanner.onError(ex)
        }
    }
}
