package app.metrics

import app.delim.DeviceGeneralInfo

/**
 * Fixed device fields set on every data update report.
 */
object GeneralDataConfig : (DeviceGeneralInfo) -> Unit {
    override fun invoke(p1: DeviceGeneralInfo) {
        p1.version = "1.0"
        p1.eventType = "Sidewalk.dataUpdate"
        p1.serial = "passthrough"
        p1.model = "discovered"
        p1.protocol = "BLE"
    }
}
