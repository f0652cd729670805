/*
 * Represents link-layer failures; wrapping variants evaluate their lambda at construction to
 * obtain the cause, while the others carry only a key ID or a sequence number.
 */
package errors2

sealed class LinkLayerError(override val cause: Throwable? = null) : Throwable(cause) {
    class FlexKeyNotFoundError(val flexKeyId: Int) : LinkLayerError()
    class EncodeFailedError(block: () -> Throwable) : LinkLayerError(block())
    class DecodeError(block: () -> Throwable) : LinkLayerError(block())
    class DecryptFailedError(block: () -> Throwable) : LinkLayerError(block())
    class DuplicateLinkSequenceError(val sequenceNumber: Int) : LinkLayerError()

    /**
     * Interpolating $cause uses its toString, which includes the exception class name as well as
     * its message.
     */
    override val message: String
        get() =
            when (this) {
                is FlexKeyNotFoundError -> "No FlexKey found: $flexKeyId"
                is EncodeFailedError -> "Encode failed: $cause"
                is DecodeError -> "Decode failed: $cause"
                is DecryptFailedError -> "Decrypt failed: $cause"
                is DuplicateLinkSequenceError -> "Duplicate link layer sequence number: $sequenceNumber"
            }
}
