/*
 * Defines the sealed set of accessory failures, each passing a numeric code and the domain string
 * "AccessoryErrorDomain" to DomainError. Variants built from a lambda call it once during
 * construction and keep its result as the cause, while object variants have no cause. The message
 * getter switches exhaustively over the subtypes, so adding a subtype requires adding a branch
 * there.
 */
package errors2

sealed class AccessoryError(code: Int, cause: Throwable? = null) : DomainError(code, "AccessoryErrorDomain", cause) {
    /**
     * Its message is the cause's own message, or "unknown" when the cause has none.
     */
    class WrappedError(block: () -> Throwable) : AccessoryError(302, block())
    class ScanFailedError(block: () -> ScanningError) : AccessoryError(303, block())
    class BeaconParseError(block: () -> Throwable) : AccessoryError(305, block())
    class NotInOobeError(block: () -> Throwable) : AccessoryError(306, block())
    object MissingCharacteristicError : AccessoryError(311)
    object ScanTimeoutError : AccessoryError(314)
    class ConnectTimeoutError(block: () -> Throwable) : AccessoryError(315, block())
    object ReadTimeoutError : AccessoryError(321)
    object BluetoothOffError : AccessoryError(326)
    class WriteFailedError(val messageId: Int) : AccessoryError(327)
    object DisconnectedError : AccessoryError(301)

    /**
     * Templates that use cause?.message print null when the cause has no message;
     * ConnectTimeoutError instead falls back to the cause's class.
     */
    override val message: String
        get() =
            when (this) {
                DisconnectedError -> "The accessory is disconnected."
                is WrappedError -> cause?.message ?: "unknown"
                is ScanFailedError -> "Failed to scan for an accessory with error: ${cause?.message}"
                is BeaconParseError -> "Failed to parse accessory beacon record with error: ${cause?.message}"
                is NotInOobeError -> "Device is not in out-of-box experience mode, error: ${cause?.message}"
                MissingCharacteristicError -> "Missing the specified characteristic of a service."
                ScanTimeoutError -> "Scanning for an accessory timed out."
                is ConnectTimeoutError -> "Connecting to an accessory timed out with error: ${cause?.message ?: cause?.javaClass}"
                ReadTimeoutError -> "Reading from an accessory timed out."
                BluetoothOffError -> "Bluetooth is currently powered off."
                is WriteFailedError -> "The accessory is disconnected after writing message with id=$messageId"
            }
}
