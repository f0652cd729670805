package app.scan

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.channels.SendChannel
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat

/**
 * Holds the receiver and callback of the running scan so stopScan can tear them down; both are
 * null when no scan runs.
 */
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

    fun sendFailure(send: SendChannel<SidewalkResult<ScannedDevice>>, error: Throwable) {
        send.trySend(SidewalkResult.Failure(error))
    }

    /**
     * Each field is cleared after use, so calling this when nothing is registered does nothing.
     */
    fun stopScan() {
        stateReceiver?.let {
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
