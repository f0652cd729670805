package app.delim

/**
 * Only deviceId is required and fixed; the lambda may override the rest.
 */
class GatewayGeneralInfo(
    val deviceId: String, // This has no default value
    // Mutable properties with default values that can be overridden in the builder lambda.
    var version: String = "1.0",
    var type: String = "halo_gateway_mobile_app",
    var deviceType: String? = null,
)
