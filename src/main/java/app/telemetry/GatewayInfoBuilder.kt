/*
 * Configures a gateway info's general section with the gateway name as its device id, and
 * AppNameInitializer sets its type.
 */
package app.telemetry

class GatewayInfoBuilder(gatewayName: String) : (app.delim.GatewayInfoBuilder) -> Unit {

    private val gatewayName = gatewayName

    override fun invoke(gatewayInfo: app.delim.GatewayInfoBuilder) {
        with(gatewayInfo) {
            configureGeneral(
                deviceId = gatewayName, AppNameInitializer
            )
        }
    }

}
