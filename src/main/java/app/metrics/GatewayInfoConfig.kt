/*
 * Configures a gateway info builder with the given gateway name and leaves the general fields to
 * GatewayGeneralConfig.
 */
package app.metrics

import app.delim.GatewayInfoBuilder

class GatewayInfoConfig(private val gatewayName: String): (GatewayInfoBuilder) -> Unit {
    override fun invoke(gatewayInfo: GatewayInfoBuilder) {
        gatewayInfo.configureGeneral(gatewayName, GatewayGeneralConfig)
    }
}
