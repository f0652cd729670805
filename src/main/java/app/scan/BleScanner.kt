/*
 * Exposes Android BLE scanning as a cold Flow of SidewalkResult values. scan builds a channelFlow
 * and hands its producer scope to ScanProducer, which checks preconditions, registers a
 * StateReceiver and starts a scan with a ScanCallback. Both objects are kept in the mutable
 * stateReceiver and scanCallback fields. stopScan tears those down and clears them, so the scanner
 * tracks the receiver and callback of only one scan at a time.
 */
package app.scan

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class BleScanner(val context: Context, val logger: SidewalkLogging, ) {
    var stateReceiver: StateReceiver? = null
    var scanCallback: ScanCallback? = null

    val bluetoothAdapter by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Each collection starts its own scan; ending the collection stops it. A failed precondition
     * arrives as one Failure, after which the flow completes.
     */
    fun scan(filter: ScanFilter, settings: ScanSettings): Flow<SidewalkResult<ScannedDevice>> =
        channelFlow {
            with(ScanProducer(this@BleScanner, filter, settings)) { produceScan() }
        }

    /**
     * trySend does not suspend, so this can be called from receiver and scanner callbacks; its
     * result is not checked.
     */
    fun sendFailure(send: SendChannel<SidewalkResult<ScannedDevice>>, error: Throwable) {
        send.trySend(SidewalkResult.Failure(error))
    }

    fun stopScan() {
        stateReceiver?.let {
            // Unregistering a receiver that is no longer registered throws; that is logged and
            // ignored so the scanner callback below is still stopped.
            try {
                context.unregisterReceiver(it)
            } catch (e: Throwable) {
                logger.log(SidewalkLogLevel.INFO, "Ignore unregisterReceiver error, e=$e")
            }
        }
        stateReceiver = null

        scanCallback?.let {
            BluetoothLeScannerCompat.getScanner().stopScan(it)
        }
        scanCallback = null
    }
}
