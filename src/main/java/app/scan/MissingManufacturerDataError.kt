/*
 * Singleton factory giving a fresh Throwable for absent manufacturer-specific data.
 */
package app.scan

object MissingManufacturerDataError : () -> Throwable {
    override fun invoke(): Throwable {
        return Throwable("No Manufacturer Specific Data")
    }
}
