/*
 * Wraps one throwable as a function that returns that same instance on every call.
 */
package app.constants

internal class ThrowableProvider(private val throwable: Throwable) : () -> Throwable {
    override fun invoke(): Throwable = throwable
}
