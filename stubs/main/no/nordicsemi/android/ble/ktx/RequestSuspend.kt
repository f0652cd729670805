// Stand-in for the ble-ktx extensions, which the package registry does not serve: only the
// suspend() forms the project calls, handing on to the Nordic ble request callbacks.
package no.nordicsemi.android.ble.ktx

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.ReadRssiRequest
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.TimeoutableRequest
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.RssiCallback
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Enqueues the request and suspends until it completes. A failure resumes with the Nordic
 * exception for its status; cancelling the coroutine cancels a request that can be cancelled.
 */
suspend fun Request.suspend() {
    suspendCancellableCoroutine { continuation ->
        done { continuation.resumeOnce(Unit) }
        hookFailures(this, continuation)
        enqueue()
    }
}

/**
 * Reads the RSSI of the connected device and returns it.
 */
suspend fun ReadRssiRequest.suspend(): Int =
    suspendCancellableCoroutine { continuation ->
        var rssi = 0
        with(RssiCallback { _, value -> rssi = value })
        done { continuation.resumeOnce(rssi) }
        hookFailures(this, continuation)
        enqueue()
    }

private fun <T> hookFailures(request: Request, continuation: CancellableContinuation<T>) {
    request.fail { _, status ->
        continuation.resumeFailure(
            when (status) {
                FailCallback.REASON_DEVICE_DISCONNECTED -> DeviceDisconnectedException()
                FailCallback.REASON_BLUETOOTH_DISABLED -> BluetoothDisabledException()
                else -> RequestFailedException(request, status)
            }
        )
    }
    request.invalid { continuation.resumeFailure(InvalidRequestException(request)) }
    if (request is TimeoutableRequest) {
        continuation.invokeOnCancellation { request.cancel() }
    }
}

private fun <T> CancellableContinuation<T>.resumeOnce(value: T) {
    if (isActive) resume(value)
}

private fun <T> CancellableContinuation<T>.resumeFailure(error: Throwable) {
    if (isActive) resumeWithException(error)
}
