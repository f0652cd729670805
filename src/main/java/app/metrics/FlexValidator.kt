/*
 * Fills the data section of an uplink body for one metric frame. It adds a gateway entry for
 * deviceId, then a device entry with the auth material's device reference, the beacon's message
 * type as application id, and the frame bytes as text. It works as a function applied to a
 * BodyBuilder.
 */
package app.metrics

import app.auth.AuthMaterial
import app.constants.ByteFormatter
import app.delim.BodyBuilder
import app.scan.RawBeacon
import app.telemetry.DataVersionInitializer

/**
 * Fills the body of a metrics uplink: the phone as gateway and the device's metric frame, passed
 * through as hex, as the device data.
 */
class FlexValidator(
    private val deviceId: String,
    private val authMaterial: AuthMaterial,
    private val rawBeacon: RawBeacon,
    private val message: ByteArray,
) : (BodyBuilder) -> Unit {

    override fun invoke(body: BodyBuilder) {
        body.configureData {
            buildGatewayInfos(GatewayInfoConfig(deviceId))
            buildDeviceInfos({
                // The general section is configured before the data is updated, inside the same
                // device entry.
                configureGeneral(authMaterial.deviceRef, GeneralDataConfig)
                // The frame came over the open link, not from a scan, so no RSSI goes with it.
                updateData(
                    applicationId = rawBeacon.messageType,
                    rssi = 0,
                    payload = message.joinToString("", transform = ByteFormatter),
                    DataVersionInitializer
                )
            })
        }
    }
}
