/*
 * Fills a device info from a scanned peripheral, first the general fields keyed by the beacon's
 * txId, then the data with message type, RSSI and payload.
 */
package app.telemetry

import app.constants.ByteFormatter
import app.scan.PeripheralDevice

class DeviceInfoBuilder(event: PeripheralDevice) : (app.delim.DeviceInfoBuilder) -> Unit {

    private val event = event

    override fun invoke(deviceInfo: app.delim.DeviceInfoBuilder) {
        with(deviceInfo) {
            // BeaconEventInitializer supplies the fixed beacon event values.
            configureGeneral(
                deviceId = event.rawBeacon.txId, BeaconEventInitializer
            )
            // ByteFormatter renders each payload byte, and the results are joined with no
            // separator.
            updateData(
                applicationId = event.rawBeacon.messageType,
                rssi = event.rssi,
                payload = event.rawBeacon.specificPayload.joinToString("", transform = ByteFormatter),
                DataVersionInitializer
            )
        }
    }

}
