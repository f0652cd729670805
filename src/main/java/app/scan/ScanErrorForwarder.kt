/*
 * Function object that forwards each scan error to the flow's channel as a Failure via
 * BleScanner.sendFailure.
 */
package app.scan

import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.channels.SendChannel

class ScanErrorForwarder(
    private val scanner: BleScanner,
    private val channel: SendChannel<SidewalkResult<ScannedDevice>>
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        scanner.sendFailure(channel, error)
    }
}
