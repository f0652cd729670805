/*
 * Sets the general info's type to a fixed gateway type string.
 */
package app.metrics

import app.delim.GatewayGeneralInfo

object GatewayGeneralConfig: (GatewayGeneralInfo) -> Unit {
    override fun invoke(general: GatewayGeneralInfo) {
        general.type = "halo_gateway_mobile_app"
    }

}
