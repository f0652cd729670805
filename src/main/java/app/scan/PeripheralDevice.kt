/*
 * Represents a discovered peripheral by combining its Bluetooth device, decoded beacon fields and
 * AuthMaterial, and converts it into the SDK's SidewalkDevice. endpointId and both SMSN fields are
 * copied from authMaterial at construction. toSidewalkDevice maps the raw beacon integers to
 * BeaconInfo enums. equals and hashCode are overridden together over the same four fields, so the
 * type behaves consistently in hash sets and maps.
 */
package app.scan

import android.bluetooth.BluetoothDevice
import app.auth.AuthMaterial
import com.amazon.sidewalk.device.BeaconInfo
import com.amazon.sidewalk.device.SidewalkDevice
import java.util.Objects

/**
 * equals and hashCode use only name, device, endpointId and rawBeacon, so two sightings that differ
 * in rssi compare equal.
 */
data class PeripheralDevice(
    val name: String,
    val rssi: Int,
    val bluetoothDevice: BluetoothDevice,
    val rawBeacon: RawBeacon,
    val authMaterial: AuthMaterial,
) {
    val endpointId: String = authMaterial.deviceRef
    val truncatedSmsn: String = authMaterial.truncatedSmsn
    val fullSmsn: String? = authMaterial.fullSmsn

    fun toSidewalkDevice(): SidewalkDevice {
        return SidewalkDevice(
            name = name,
            address = bluetoothDevice.address,
            endpointId = endpointId,
            truncatedSmsn = truncatedSmsn,
            fullSmsn = fullSmsn,
            rssi = rssi,
            beaconInfo = BeaconInfo(
                deviceMode = when (rawBeacon.deviceMode) {
                    0 -> BeaconInfo.DeviceMode.Normal
                    1 -> BeaconInfo.DeviceMode.OOBE
                    2 -> BeaconInfo.DeviceMode.ConnectionRequest
                    else -> {
                        BeaconInfo.DeviceMode.Reserved
                    }
                },
                batteryLevel = when (rawBeacon.batteryLevel) {
                    0 -> BeaconInfo.BatteryLevel.Critical
                    1 -> BeaconInfo.BatteryLevel.Low
                    2 -> BeaconInfo.BatteryLevel.Normal
                    else -> BeaconInfo.BatteryLevel.Reserved
                }
            ),
            bluetoothDevice = bluetoothDevice,
            rawBeacon = rawBeacon,
            authMaterial = authMaterial,
        )
    }

    /**
     * trimMargin strips the indentation and the | marker from each line, giving five lines; the
     * first starts with a literal double quote before the name.
     */
    override fun toString(): String {
        return """
            |"Peripheral device name=$name
            |address=${bluetoothDevice.address}
            |deviceMode=${rawBeacon.deviceMode}
            |frameIndicator=${rawBeacon.frameIndicator}
            |txId=${rawBeacon.txId}
        """.trimMargin()
    }

    override fun equals(other: Any?): Boolean {
        return other is PeripheralDevice &&
                other.name == name &&
                other.bluetoothDevice == bluetoothDevice &&
                other.endpointId == endpointId &&
                other.rawBeacon == rawBeacon
    }

    /**
     * Hashes exactly the fields that equals compares, so equal devices always produce equal
     * hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(name, bluetoothDevice, endpointId, rawBeacon)
    }
}
