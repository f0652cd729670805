package app.delim

/**
 * General device configuration with default values.
 */
class DeviceGeneralInfo(
    val deviceId: String, // This has no default value
    // Mutable properties with default values that can be overridden in the builder lambda.
    var version: String = "1.0",
    var eventType: String = "Sidewalk.reportBeaconEvent",
    var instance: String? = null,
    var event: String? = null,
    var protocol: String = "BLE",
)
