package com.amazon.sidewalk.result

/**
 * A result wrapper in Sidewalk SDK
 */
sealed class SidewalkResult<out T> {
    /**
     * Successful result
     */
    class Success<T>(val value: T) : SidewalkResult<T>()

    /**
     * Failed result
     */
    class Failure(val exception: Throwable? = null) : SidewalkResult<Nothing>()

    /**
     * Runs transform only for Success; a Failure is rebuilt with the same, possibly null,
     * exception and transform is never called.
     */
    internal fun <R> mapValue(transform: (T) -> R): SidewalkResult<R> {
        return when (this) {
            is Success -> Success(transform(value))
            is Failure -> Failure(exception)
        }
    }
}
