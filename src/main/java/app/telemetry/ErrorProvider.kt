/*
 * Wraps a throwable and returns that same instance on every call.
 */
package app.telemetry

class ErrorProvider(private val error: Throwable) : () -> Throwable {

    override fun invoke(): Throwable = error
}
