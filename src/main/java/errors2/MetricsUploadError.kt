/*
 * Defines the ways a device metrics upload can fail as one sealed Throwable hierarchy, so callers
 * can match every case with an exhaustive when. Cases without data are singleton objects, read and
 * write failures wrap a cause, and a partial upload keeps its counts and collected errors.
 */
package errors2

sealed class MetricsUploadError(cause: Throwable? = null) : Throwable(cause) {
    object UnregisteredDevice : MetricsUploadError()
    object NoConnection : MetricsUploadError()
    object UploadInProgress : MetricsUploadError()
    /**
     * The block runs once, inside the constructor, and the Throwable it returns becomes the cause
     * whose message is shown; anything block throws escapes the constructor.
     */
    class MetricsWriteError(block: () -> Throwable) :
        MetricsUploadError(block())

    class MetricsReadError(block: () -> Throwable) :
        MetricsUploadError(block())

    object NoMetrics : MetricsUploadError()

    /**
     * For example, uploadedCount 3 and expectedCount 5 give a message starting "Failed to upload 3
     * out of 5", and the errors list is printed with its toString.
     */
    class PartialUpload(
        val uploadedCount: Int,
        val expectedCount: Int,
        val errors: List<Throwable>
    ) : MetricsUploadError()

    /**
     * The when has no else branch, so a new subclass without a branch here stops compiling.
     */
    override val message: String
        get() = when (this) {
            is UnregisteredDevice -> "Upload device metrics does not support not registered device"
            is NoConnection -> "No available connection for device metrics upload"
            is UploadInProgress -> "A previous uploadDeviceMetrics task is still in progress."
            is MetricsWriteError -> "Failed to write get all metrics to device with error: ${cause?.message}"
            is MetricsReadError -> "Failed to read get all metrics from device with error: ${cause?.message}"
            is NoMetrics -> "No metrics to upload"
            is PartialUpload -> "Failed to upload $uploadedCount out of $expectedCount " + "expected metrics to Amazon Sidewalk Metrics Service with error: $errors"
        }
}
