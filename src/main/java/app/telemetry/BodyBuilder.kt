/*
 * Configures a body's data with a PayloadBuilder, passing the gateway name and peripheral event to
 * it unchanged.
 */
package app.telemetry

import app.scan.PeripheralDevice

class BodyBuilder(gatewayName: String, event: PeripheralDevice) : (app.delim.BodyBuilder) -> Unit {

    private val event = event
    private val gatewayName = gatewayName

    override fun invoke(body: app.delim.BodyBuilder) {
        with(body) {
            configureData(PayloadBuilder(gatewayName = gatewayName, event = event))
        }
    }

}
