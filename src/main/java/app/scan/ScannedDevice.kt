/*
 * Carries one advertisement sighting: device, name, decoded beacon and signal strength.
 */
package app.scan

import android.bluetooth.BluetoothDevice

class ScannedDevice(
    val name: String,
    val bluetoothDevice: BluetoothDevice,
    val rawBeacon: RawBeacon,
    val rssi: Int
)
