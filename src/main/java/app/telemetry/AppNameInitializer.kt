/*
 * When invoked, sets the gateway general info's type to the fixed mobile app identifier.
 */
package app.telemetry

import app.delim.GatewayGeneralInfo

object AppNameInitializer : (GatewayGeneralInfo) -> Unit {

    override fun invoke(general: GatewayGeneralInfo) {
        with(general) {
            type = "halo_gateway_mobile_app"
        }
    }

}
