/*
 * Reports a failed store, retrieve, delete or clear as a plain Throwable with no code or domain.
 * All four subclasses share one cause-based message, so only the subclass shows which operation
 * failed.
 */
package errors2

sealed class StorageError(cause: Throwable) : Throwable(
    message = "Failed to store/retrieve key: ${cause.message}",
    cause = cause
) {
    class StoreFailure(block: () -> Throwable) : StorageError(
        cause = block()
    )

    class RetrieveFailure(block: () -> Throwable) : StorageError(
        cause = block()
    )

    class DeleteFailure(block: () -> Throwable) : StorageError(
        cause = block()
    )

    class ClearFailure(block: () -> RequestingError) : StorageError(
        cause = block()
    )
}
