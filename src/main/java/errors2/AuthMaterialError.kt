/*
 * Failures in handling auth material, one subclass per case. Each subclass builds its message on
 * demand from its own fields, and only AuthSyncFailedError carries a cause.
 */
package errors2

sealed class AuthMaterialError(cause: Throwable? = null) : Throwable(cause) {
    class NoSidewalkIdError(
        val transactionId: String,
        val frameIndicator: Int
    ) : AuthMaterialError()

    /**
     * The message echoes the serial number and its length, so a 3-character value reports length
     * 3.
     */
    class InvalidSmsnError(val serialNumber: String) : AuthMaterialError()
    /**
     * block runs once, during construction, and the Throwable it returns becomes the cause. The
     * message then shows that cause's message, or the text null if the cause has none.
     */
    class AuthSyncFailedError(block: () -> Throwable) : AuthMaterialError(block())
    /**
     * Has no cause. The seed is reported as the upper bound that no TX-ID met.
     */
    class NoTxIdError(val calculationSeed: Long) : AuthMaterialError()

    /**
     * The when covers every sealed subclass with no else branch, so adding a subclass without a
     * branch will not compile.
     */
    override val message: String
        get() =
            when (this) {
                is NoSidewalkIdError -> "No Sidewalk ID found for given txId=$transactionId, frameIndicator=$frameIndicator"
                is InvalidSmsnError -> "The Sidewalk Manufacture Serial Number provided: $serialNumber, with length: ${serialNumber.length} is invalid"
                is AuthSyncFailedError -> "Failed to sync Auth Materials: ${cause?.message}"
                is NoTxIdError -> "No TX-ID has calculationSeed <= $calculationSeed"
            }
}
