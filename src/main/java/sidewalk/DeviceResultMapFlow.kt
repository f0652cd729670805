/*
 * Adapts a flow of scanned PeripheralDevice values into SidewalkResult values. Collecting it
 * collects the upstream through a private collector that converts each device as it arrives, so
 * each scanned device becomes one Success and no Failure is produced here.
 */
package sidewalk

import app.scan.PeripheralDevice
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionName", "UNUSED_PARAMETER")
internal class DeviceResultMapFlow(
    private val upstream: Flow<PeripheralDevice>
) : Flow<SidewalkResult<SidewalkDevice>> {

    override suspend fun collect(collector: FlowCollector<SidewalkResult<SidewalkDevice>>) {
        upstream.collect(
            DeviceResultCollector(collector)
        )
    }

    private class DeviceResultCollector(private val collector: FlowCollector<SidewalkResult<SidewalkDevice>>) :
        FlowCollector<PeripheralDevice> {
        override suspend fun emit(value: PeripheralDevice) {
            // Conversion happens per item, so an exception thrown here stops the upstream
            // collection.
            val device = value.toSidewalkDevice()
            collector.emit(SidewalkResult.Success(device))
        }
    }
}
