/*
 * Describes failures in establishing a BLE connection and exchanging device information and
 * features, as a sealed Throwable hierarchy. Most variants take a lambda that is invoked at
 * construction, and its result becomes the cause, whose message is folded into the text here.
 * Because AccessoryError overrides message, wrapping one nests its text: BleConnectionError {
 * AccessoryError.ScanTimeoutError } reads "Failed to establish a BLE connection: Scanning for an
 * accessory timed out."
 */
package errors2

sealed class BleError(override val cause: Throwable? = null) : Throwable(cause) {
    class BleConnectionError(block: () -> AccessoryError) : BleError(block())
    /**
     * Has no cause; its message is built only from dataFormatType and version.
     */
    class UnsupportedDataFormatError(val dataFormatType: String, val version: Int) : BleError()
    class NotificationError(block: () -> Throwable) : BleError(block())
    class MtuParseError(block: () -> TransportV3ParsingError) : BleError(block())
    class WriteDeviceInfoError(block: () -> AccessoryError) : BleError(block())
    class ReadDeviceInfoError(block: () -> AccessoryError) : BleError(block())
    class WriteFeaturesError(block: () -> AccessoryError) : BleError(block())
    class ReadFeaturesError(block: () -> AccessoryError) : BleError(block())
    class UnexpectedBleError(block: () -> Throwable) : BleError(block())

    override val message: String
        get() =
            when (this) {
                is BleConnectionError -> "Failed to establish a BLE connection: ${cause?.message}"
                is UnsupportedDataFormatError -> "Unsupported DataFormat, type=${dataFormatType}, version=$version"
                is NotificationError -> "Failed to enable notification: ${cause?.message}"
                is MtuParseError -> "Failed to parse AMA MTU: ${cause?.message}"
                is WriteDeviceInfoError -> "Failed to write GET_DEVICE_INFORMATION to device: ${cause?.message}"
                is ReadDeviceInfoError -> "Failed to read RESPONSE_DEVICE_INFORMATION from device: ${cause?.message}"
                is WriteFeaturesError -> "Failed to write GET_DEVICE_FEATURES to device: ${cause?.message}"
                is ReadFeaturesError -> "Failed to read RESPONSE_DEVICE_FEATURES from device: ${cause?.message}"
                is UnexpectedBleError -> "Unexpected error: ${cause?.message}"
            }
}
