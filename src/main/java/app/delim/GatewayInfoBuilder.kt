/*
 * Builds the General record of one gateway info from a GatewayGeneralInfo whose defaults the
 * lambda may change.
 */
package app.delim

import com.amazon.sidewalk.internal.api.halo.Diplomat
import kotlin.properties.Delegates

class GatewayInfoBuilder() {
    /**
     * Reading this before configureGeneral has run throws IllegalStateException.
     */
    var general by Delegates.notNull<Diplomat.Body.Data.GatewayInfo.General>()

    /**
     * Configures the general path within GatewayInfo.
     */
    fun configureGeneral(
        deviceId: String,
        lambda: GatewayGeneralInfo.() -> Unit
    ) {
        // Each call replaces the earlier value.
        general = GatewayGeneralInfo(deviceId).apply(lambda).run {
            Diplomat.Body.Data.GatewayInfo.General(
                version = version,
                type = type,
                deviceId = deviceId,
                deviceType = deviceType
            )
        }
    }

}
