/*
 * Fills a device general info record with fixed values that mark a data-update event, passed
 * through unchanged, from a discovered BLE device.
 */
package app.metrics

import app.delim.DeviceGeneralInfo

object GeneralDataConfig : (DeviceGeneralInfo) -> Unit {
    override fun invoke(general: DeviceGeneralInfo) {
        general.version = "1.0"
        general.eventType = "Sidewalk.dataUpdate"
        general.event = "passthrough"
        general.instance = "discovered"
        general.protocol = "BLE"
    }
}
