/*
 * Lists coverage-test failures as a sealed Throwable hierarchy whose message getter maps each
 * variant to fixed text. Every subtype uses the default null cause, so no message depends on a
 * wrapped error.
 */
package errors2

sealed class CoverageTestError(cause: Throwable? = null) : Throwable(cause) {
    object UnsupportedEdgeDeviceError : CoverageTestError()
    object DeviceNotRegisteredError : CoverageTestError()
    object DeviceDisconnectedError : CoverageTestError()
    object CoverageTestOngoingError : CoverageTestError()
    object ReportTimeoutError : CoverageTestError()
    object UnsupportedInputError : CoverageTestError()
    /**
     * The only variant carrying data; statusCode is inserted into the message, so 7 gives "The
     * edge device return status code: 7 error."
     */
    class EdgeStatusError(val statusCode: Int) : CoverageTestError()

    override val message: String
        get() =
            when (this) {
                UnsupportedEdgeDeviceError -> "The edge device is not supported for the operation. Possible reasons include hardware limitation or other issues."
                DeviceNotRegisteredError -> "Device not registered yet so not able to start the test."
                DeviceDisconnectedError -> "Device disconnected error."
                CoverageTestOngoingError -> "A previous coverage test is still on going."
                ReportTimeoutError -> "Wait for test report timeout."
                UnsupportedInputError -> "The input provided via public interface is not supported by the operation."
                is EdgeStatusError -> "The edge device return status code: $statusCode error."
            }
}
