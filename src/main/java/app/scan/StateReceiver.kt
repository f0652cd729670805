/*
 * Turns Bluetooth and location changes seen during a scan into ScanningErrors passed to onError.
 * The receiver itself only logs and reports. Any stopping of the scan is left to whoever handles
 * onError.
 */
package app.scan

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import app.constants.BuildInfo
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.ScanningError

/**
 * Watches Bluetooth and location mode changes while a scan runs and reports the ones that stop
 * it as ScanningErrors. Location matters only below Android 12 (API 31), as in ScanProducer.
 */
class StateReceiver(
    private val logger: SidewalkLogging,
    private val onError: (Throwable) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action falls through the when and is ignored.
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra gives BluetoothAdapter.ERROR, which matches neither off state.
                // It is ignored, like the turning-on and on states.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    logger.log(SidewalkLogLevel.ERROR, "Scan stopped because of power off.")
                    onError(ScanningError.BluetoothOffError)
                }
            }

            LocationManager.MODE_CHANGED_ACTION -> {
                if (BuildInfo.sdkInt >= 31) return
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Only providers the device has are checked, so a device without GPS is judged by
                // its network provider alone.
                val providers = locationManager.allProviders.toSet()
                // GPS is checked first, so with both disabled only GpsDisabledError is reported.
                // With every present provider enabled, nothing is reported.
                if (providers.contains(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ) {
                    logger.log(SidewalkLogLevel.ERROR, "Scan stopped because of GPS disabled.")
                    onError(ScanningError.GpsDisabledError)
                } else if (providers.contains(LocationManager.NETWORK_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ) {
                    logger.log(SidewalkLogLevel.ERROR, "Scan stopped because of network provider disabled.")
                    onError(ScanningError.NetworkLocationDisabledError)
                }
            }
        }
    }
}
