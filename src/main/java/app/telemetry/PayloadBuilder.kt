/*
 * Builds the data section that BodyBuilder configures, adding gateway infos from the gateway name
 * first and then device infos from the peripheral event.
 */
package app.telemetry

import app.delim.DiplomatDataBuilder
import app.scan.PeripheralDevice

class PayloadBuilder(gatewayName: String, event: PeripheralDevice) : (DiplomatDataBuilder) -> Unit {

    private val event = event
    private val gatewayName = gatewayName

    override fun invoke(data: DiplomatDataBuilder) {
        with(data) {
            // Each section gets its own builder, made fresh on every invoke.
            buildGatewayInfos(
                GatewayInfoBuilder(gatewayName = gatewayName)
            )
            buildDeviceInfos(
                DeviceInfoBuilder(event = event)
            )
        }
    }

}
