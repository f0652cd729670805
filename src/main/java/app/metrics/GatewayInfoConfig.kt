package app.metrics

import app.delim.GatewayInfoBuilder

class GatewayInfoConfig(private val gatewayName: String): (GatewayInfoBuilder) -> Unit {
    override fun invoke(p1: GatewayInfoBuilder) {
        // Applies the shared gateway type under the given gateway name.
        p1.configureGeneral(gatewayName, GatewayGeneralConfig)
    }
}
