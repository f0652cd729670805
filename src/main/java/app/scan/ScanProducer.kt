/*
 * Runs one scan on behalf of BleScanner.scan inside a channelFlow producer scope. produceScan
 * first stops any earlier scan. It then checks Bluetooth power and, below Android 12, the location
 * providers and the fine-location permission. On the first check that fails it sends one Failure
 * and returns. Otherwise it registers a StateReceiver for Bluetooth and location mode changes and
 * starts the Nordic compat scanner with a ScanCallback whose result and error forwarders write
 * into the same channel. It then suspends in awaitClose until the collector stops.
 */
package app.scan

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.constants.BuildInfo
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.result.SidewalkResult
import errors2.ScanningError
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class ScanProducer(
    private val scanner: BleScanner,
    private val filter: ScanFilter,
    private val settings: ScanSettings,
) {
    /**
     * Declared as an extension of ProducerScope so that this is the channel every check and
     * forwarder sends to; callers reach it through with(ScanProducer).
     */
    suspend fun ProducerScope<SidewalkResult<ScannedDevice>>.produceScan() {
        // stop any scan that is still running before starting a new one
        scanner.stopScan()

        // check preconditions
        if (!scanner.bluetoothAdapter.isEnabled) {
            scanner.logger.log(SidewalkLogLevel.ERROR, "Scan failed because of power off.")
            scanner.sendFailure(this, ScanningError.BluetoothOffError)
            return
        }

        // location services and permission are only required below Android 12 (API 31)
        if (BuildInfo.sdkInt < Build.VERSION_CODES.S) {
            val providers = scanner.locationManager.allProviders.toSet()
            // A provider is only required if the device has it; for example, a device with no GPS
            // provider skips this check and goes on to the network one.
            if (providers.contains(LocationManager.GPS_PROVIDER) &&
                !scanner.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ) {
                scanner.logger.log(SidewalkLogLevel.ERROR, "Scan failed because of GPS disabled.")
                scanner.sendFailure(this, ScanningError.GpsDisabledError)
                return
            }
            if (providers.contains(LocationManager.NETWORK_PROVIDER) &&
                !scanner.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ) {
                scanner.logger.log(
                    SidewalkLogLevel.ERROR,
                    "Scan failed because of network provider disabled."
                )
                scanner.sendFailure(this, ScanningError.NetworkLocationDisabledError)
                return
            }
            if (ContextCompat.checkSelfPermission(
                    scanner.context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                scanner.logger.log(
                    SidewalkLogLevel.ERROR,
                    "Scan failed because ACCESS_FINE_LOCATION permission is not granted."
                )
                scanner.sendFailure(this, ScanningError.FineLocationPermissionError)
                return
            }
        }

        // State changes arrive as Throwables and become Failures on this channel; the receiver is
        // stored before registration so stopScan can unregister it.
        scanner.stateReceiver = StateReceiver(scanner.logger) {
            scanner.sendFailure(this, it)
        }

        val intentFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }

        scanner.context.registerReceiver(scanner.stateReceiver, intentFilter)

        // The callback is stored on the scanner before startScan so that a later stopScan, from
        // this flow or a newer one, can stop it.
        val callback = ScanCallback(scanner.logger,
            ScanResultForwarder(scanner, this), ScanErrorForwarder(scanner, this))
        scanner.scanCallback = callback
        scanner.logger.log(SidewalkLogLevel.INFO, "Start scan with filter=$filter")
        BluetoothLeScannerCompat.getScanner().startScan(
            listOf(filter),
            settings,
            callback
        )

        // Suspends while the scan runs; closing or cancelling the channel stops the scan and
        // unregisters the receiver, unless a later scan has already replaced them.
        awaitClose {
            scanner.logger.log(SidewalkLogLevel.INFO, "Stop scan.")
            if (scanner.scanCallback === callback) scanner.stopScan()
        }
    }
}
