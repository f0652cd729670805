/*
 * Wraps each scanned device in a Success and offers it to the flow's channel with non-suspending
 * trySend.
 */
package app.scan

import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.channels.SendChannel

class ScanResultForwarder(
    private val scanner: BleScanner,
    private val channel: SendChannel<SidewalkResult<ScannedDevice>>
) : (ScannedDevice) -> Unit {
    override fun invoke(scannedDevice: ScannedDevice) {
        channel.trySend(SidewalkResult.Success(scannedDevice))
    }
}
