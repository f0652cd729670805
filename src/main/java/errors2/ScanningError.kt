/*
 * Names the fixed conditions that stop a Bluetooth LE scan, such as Bluetooth being off, a
 * location provider being disabled or a missing fine-location permission. Each is a singleton with
 * a code from 1101 to 1108 under one domain, and none carries a cause.
 */
package errors2

sealed class ScanningError(code: Int) : DomainError(
    code = code,
    domain = "SidewalkScanningError"
) {

    /**
     * Branches match by equality, not by type, which works because every subclass is an object. A
     * subclass declared as a class would need an `is` branch for the `when` to stay exhaustive.
     */
    override val message: String
        get() = when (this) {
            BluetoothOffError -> { "Bluetooth is currently powered off." }
            PowerOptimizedScanUnsupportedError -> {
                "Fails to start power optimized scan as this feature is not supported"
            }
            DuplicateScanError -> {
                "Fails to start scan as BLE scan with the" +
                    " same settings is already started by the app."
            }
            AppRegistrationError -> {
                "Fails to start scan as app cannot be registered."
            }
            BluetoothInternalError -> {
                "Fails to start scan due a bluetooth internal error."
            }
            GpsDisabledError -> {
                "GPS location provider is disabled."
            }
            NetworkLocationDisabledError -> {
                "Network location provider is disabled."
            }
            FineLocationPermissionError -> {
                "ACCESS_FINE_LOCATION permission is not granted."
            }
        }

    object BluetoothOffError : ScanningError(
        code = 1101
    )

    object PowerOptimizedScanUnsupportedError : ScanningError(
        code = 1102
    )

    object DuplicateScanError : ScanningError(
        code = 1103
    )

    object AppRegistrationError : ScanningError(
        code = 1104
    )

    object BluetoothInternalError : ScanningError(
        code = 1105
    )

    object GpsDisabledError : ScanningError(
        code = 1106
    )

    object NetworkLocationDisabledError : ScanningError(
        code = 1107
    )

    object FineLocationPermissionError : ScanningError(
        code = 1108
    )
}
