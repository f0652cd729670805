package app.delim

import com.amazon.sidewalk.internal.api.halo.Diplomat

/**
 * Lists persist across calls: each build call appends and never clears, so repeated calls return
 * earlier entries too.
 */
class DiplomatDataBuilder(
    var gatewayInfo: MutableList<Diplomat.Body.Data.GatewayInfo> = mutableListOf(),
    var deviceInfo: MutableList<Diplomat.Body.Data.DeviceInfo> = mutableListOf()
) {
    /**
     * Adds a GatewayInfo for each lambda and returns a copy of all collected GatewayInfos.
     */
    fun buildGatewayInfos(vararg lambdas: GatewayInfoBuilder.() -> Unit): List<Diplomat.Body.Data.GatewayInfo> {
        lambdas.forEach { configureGatewayInfoBuilder ->
            // Create a separate builder for this GatewayInfo.
            val builder = GatewayInfoBuilder().apply(configureGatewayInfoBuilder)
            // Reading general throws IllegalStateException if the lambda never called
            // configureGeneral, data is always null.
            gatewayInfo.add(
                Diplomat.Body.Data.GatewayInfo(
                    general = builder.general,
                    data = null
                )
            )
        }
        return gatewayInfo.toList()
    }

    /**
     * Adds a DeviceInfo for each lambda and returns a copy of all collected DeviceInfos.
     */
    fun buildDeviceInfos(vararg lambdas: DeviceInfoBuilder.() -> Unit): List<Diplomat.Body.Data.DeviceInfo> {
        lambdas.forEach { configureDeviceInfoBuilder ->
            // Create a separate builder for this DeviceInfo.
            val builder = DeviceInfoBuilder().apply(configureDeviceInfoBuilder)
            // Throws if the lambda skipped configureGeneral or updateData.
            deviceInfo.add(
                Diplomat.Body.Data.DeviceInfo(
                    general = builder.general,
                    data = builder.data
                )
            )
        }
        return deviceInfo.toList()
    }
}
