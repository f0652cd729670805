/*
 * Each call supplies a new Throwable whose message carries the stored fail status.
 */
package ble

/**
 * Builds the cause for a failed Bluetooth request from its Nordic fail status.
 */
class BluetoothErrorSupplier(val status: Int) : () -> Throwable {
    override fun invoke(): Throwable {
        return Throwable("Bluetooth request failed with status $status")
    }
}
