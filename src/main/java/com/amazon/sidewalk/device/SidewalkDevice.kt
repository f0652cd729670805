package com.amazon.sidewalk.device

import app.auth.AuthMaterial
import app.scan.RawBeacon

import android.bluetooth.BluetoothDevice

import kotlin.text.trimMargin

/**
 * Sidewalk device.
 *
 * @param name BLE device name.
 * @param address Device's BT address.
 * @param endpointId Device's Endpoint ID as String.
 * @param truncatedSmsn Device's truncated Serial Number as String.
 * @param fullSmsn Device's full Serial Number as String.
 * @param rssi Bluetooth network strength.
 * @param beaconInfo Metadata like battery level and onboarding state.
 */
class SidewalkDevice(
    val name: String,
    val address: String,
    val endpointId: String,
    val truncatedSmsn: String,
    val fullSmsn: String?,
    val rssi: Int,
    val beaconInfo: BeaconInfo,
    internal val bluetoothDevice: BluetoothDevice,
    internal val rawBeacon: RawBeacon,
    internal val authMaterial: AuthMaterial
) : SidewalkDeviceDescriptor {
    /**
     * The filters reuse the device's own name and endpoint ID, so a device can serve as a
     * descriptor that matches itself.
     */
    override val nameFilter = name
    override val endpointIdFilter = endpointId

    /**
     * trimMargin strips everything up to '|' on each line and drops the blank first and last
     * lines. The payload prints each byte as two lowercase hex digits, e.g. 0x0A, 0xFF gives
     * "0aff".
     */
    override fun toString(): String = """
            |"SidewalkDevice name=$name
            |address=$address
            |endpointId=$endpointId
            |authMaterial=$authMaterial"
            |deviceMode=${beaconInfo.deviceMode}
            |batteryLevel=${beaconInfo.batteryLevel}
            |rawBeacon=${rawBeacon.specificPayload.joinToString(separator = "") { "%02x".format(it) }}
        """.trimMargin()
}
