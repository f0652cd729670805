package app.constants

/**
 * Every call returns the same instance passed in, never a new one.
 */
internal class ThrowableProvider(throwable: Throwable) : () -> Throwable {
    private val throwable: Throwable = throwable
    override fun invoke(): Throwable = throwable
}
