/*
 * Represents sequence-handling failures: either a decode failure wrapping a lambda-built cause, or
 * a repeated sequence number reported together with the operation's code.
 */
package errors2

import app.transport.Operation

sealed class SequenceError(override val cause: Throwable? = null) : Throwable(cause) {
    class DecodeFailedError(block: () -> Throwable) : SequenceError(block())
    class DuplicateSequenceError(val sequenceNumber: Int, val operationCode: Operation) : SequenceError()

    override val message: String
        get() =
            when (this) {
                is DecodeFailedError -> "Decode failed: $cause"
                is DuplicateSequenceError -> "Duplicate sequence number: $sequenceNumber and operationCode: ${operationCode.code}"
            }
}
