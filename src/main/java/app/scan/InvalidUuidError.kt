/*
 * Builds a Throwable naming the service UUID as four uppercase hex digits.
 */
package app.scan

class InvalidUuidError(val uuid: Int) : () -> Throwable {
    override fun invoke(): Throwable {
        return Throwable(String.format("Invalid Service UUID: %04X", uuid))
    }
}
