/*
 * Reports scan failures to a scan flow's collector. Every throwable is first logged, then four
 * ScanningError types are matched one-to-one onto SidewalkError values and emitted as
 * SidewalkResult.Failure, for example BluetoothOffError becomes BluetoothPoweredOff.
 */
package sidewalk

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import errors2.ScanningError
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNUSED_PARAMETER")
internal class ScanErrorHandler(private val client: SidewalkSdk) {
    suspend fun handle(
        collector: FlowCollector<SidewalkResult<SidewalkDevice>>,
        throwable: Throwable
    ) {
        // Logs at INFO, unlike the register handlers' ERROR level, and writes the raw throwable
        // instead of a converted SidewalkError.
        client.internalLogger.log(SidewalkLogLevel.INFO, "Scan failed, error=$throwable")
        // Scan errors without a matching SidewalkError are only logged.
        when (throwable) {
            is ScanningError.BluetoothOffError -> {
                collector.emit(SidewalkResult.Failure(SidewalkError.BluetoothPoweredOff))
            }

            is ScanningError.GpsDisabledError -> {
                collector.emit(SidewalkResult.Failure(SidewalkError.GPSProviderDisabled))
            }

            is ScanningError.NetworkLocationDisabledError -> {
                collector.emit(SidewalkResult.Failure(SidewalkError.NetworkProviderDisabled))
            }

            is ScanningError.FineLocationPermissionError -> {
                collector.emit(SidewalkResult.Failure(SidewalkError.LocationPermissionDenied))
            }
        }
    }
}
