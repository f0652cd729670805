/*
 * Pairs a device mode with a battery level; each is an enum that includes a Reserved value.
 */
package com.amazon.sidewalk.device

class BeaconInfo(val deviceMode: DeviceMode, val batteryLevel: BatteryLevel) {
    enum class DeviceMode {
        Normal,
        OOBE,
        ConnectionRequest,
        Reserved;
    }

    enum class BatteryLevel {
        Critical,
        Low,
        Normal,
        Reserved;
    }
}
