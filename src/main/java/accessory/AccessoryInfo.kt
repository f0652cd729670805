/*
 * Holds one accessory's name, endpoint ID, signal strength, Bluetooth device, beacon record and
 * auth material; fetchToken returns the endpoint ID unchanged.
 */
package accessory

import android.bluetooth.BluetoothDevice
import app.auth.AuthMaterial
import app.scan.RawBeacon

class AccessoryInfo(
    val name: String,
    val endpointId: String,
    val rssi: Int,
    val bluetoothDevice: BluetoothDevice,
    val rawBeacon: RawBeacon,
    val authMaterial: AuthMaterial
) : TokenProvider {
    override suspend fun fetchToken(): String = endpointId
}
