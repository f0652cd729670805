/*
 * Collects the type, target and zid of one Diplomat body and builds its Data by running a lambda
 * on a fresh DiplomatDataBuilder.
 */
package app.delim

import com.amazon.sidewalk.internal.api.halo.Diplomat
import kotlin.properties.Delegates

class BodyBuilder(
    var type: String? = null,
    var target: String? = null,
    var zid: String? = null
) {
    /**
     * Reading data before configureData has run throws IllegalStateException.
     */
    var data by Delegates.notNull<Diplomat.Body.Data>()

    fun configureData(lambda: DiplomatDataBuilder.() -> Unit) {
        // Each call replaces any earlier data.
        data = DiplomatDataBuilder().apply(lambda).let {
            Diplomat.Body.Data(
                gatewayInfo = it.gatewayInfo,
                deviceInfo = it.deviceInfo,
            )
        }
    }
}
