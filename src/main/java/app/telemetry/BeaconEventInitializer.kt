/*
 * Fills a device general info with fixed values that mark a discovered BLE beacon event, version
 * 1.0.
 */
package app.telemetry

import app.delim.DeviceGeneralInfo

object BeaconEventInitializer : (DeviceGeneralInfo) -> Unit {

    override fun invoke(general: DeviceGeneralInfo) {
        with(general) {
            version = "1.0"
            eventType = "Sidewalk.reportBeaconEvent"
            instance = "discovered"
            protocol = "BLE"
        }
    }

}
