/*
 * Builds the two parts of one Diplomat device info. configureGeneral maps a DeviceGeneralInfo,
 * with its defaults changed by the lambda, to the General record. updateData maps DataOptions to
 * DeviceData the same way. Both must run before general and data are read.
 */
package app.delim

import com.amazon.sidewalk.internal.api.halo.Diplomat
import kotlin.properties.Delegates

class DeviceInfoBuilder {
    var general by Delegates.notNull<Diplomat.Body.Data.DeviceInfo.General>()
    /**
     * Reading either property before it is set throws IllegalStateException.
     */
    var data by Delegates.notNull<Diplomat.Body.Data.DeviceInfo.DeviceData>()

    /**
     * Configures the general path within DeviceInfo.
     */
    fun configureGeneral(
        deviceId: String,
        lambda: DeviceGeneralInfo.() -> Unit
    ) {
        // Inside run, the names refer to the DeviceGeneralInfo, so anything the lambda changed is
        // what gets copied.
        general = DeviceGeneralInfo(deviceId).apply(lambda).run {
            Diplomat.Body.Data.DeviceInfo.General(
                version = version,
                eventType = eventType,
                instance = instance,
                event = event,
                deviceId = deviceId,
                protocol = protocol
            )
        }
    }

    fun updateData(
        applicationId: Int,
        rssi: Int,
        payload: String,
        lambda: DataOptions.() -> Unit
    ) {
        // The ama string is wrapped as the Ama version.
        data = DataOptions(applicationId, rssi, payload).apply(lambda).let {
            // If the lambda overrides nothing, discoveryTimestamp is null, partnerId is 0 and the
            // Ama version is "3.1".
            Diplomat.Body.Data.DeviceInfo.DeviceData(
                rssi = it.rssi,
                applicationId = it.applicationId,
                discoveryTimestamp = it.timestamp,
                partnerId = it.partnerId,
                ama = Diplomat.Body.Data.DeviceInfo.DeviceData.Ama(
                    version = it.ama
                ),
                payload = it.payload
            )
        }
    }
}
