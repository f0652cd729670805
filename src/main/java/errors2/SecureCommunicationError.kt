/*
 * Defines one error type for each failing step, 8 through 20, of setting up a secure connection,
 * and each type wraps the error produced at that step. A subclass passes its step and the result
 * of its block to this base. The base hands them to DomainError as code and cause under its own
 * domain, and builds the message once. Step 11 wraps a RequestingError; steps 8, 14, 15, 19 and 20
 * accept any Throwable; the rest wrap an AccessoryError.
 */
package errors2

// Wraps the error raised at the given step of establishing the secure connection.
sealed class SecureCommunicationError(
    step: Int,
    cause: Throwable?
) : DomainError(
    code = step,
    domain = "SidewalkSecureCommunicationError",
    cause = cause
) {
    /**
     * Nullable in type, but every subclass passes the non-null result of its block.
     */
    override val cause: Throwable? = cause

    /**
     * In practice "unknown" appears only when the cause's message is null. For example, step 11
     * wrapping AuthTokenTimeoutError gives "Failed to secure connect at step 11:Obtain auth token
     * timed out."
     */
    override val message: String = "Failed to secure connect at" +
        " step ${step}:${cause?.message ?: "unknown"}"

    /**
     * The block runs inside the constructor, so if it throws, the exception leaves the constructor
     * and no error object is created.
     */
    class SecureCommunicationStep8Error(block: () -> Throwable) : SecureCommunicationError(
        step = 8,
        cause = block()
    )

    class SecureCommunicationStep9Error(block: () -> AccessoryError) : SecureCommunicationError(
        step = 9,
        cause = block()
    )

    class SecureCommunicationStep10Error(block: () -> AccessoryError) : SecureCommunicationError(
        step = 10,
        cause = block()
    )

    class SecureCommunicationStep11Error(block: () -> RequestingError) : SecureCommunicationError(
        step = 11,
        cause = block()
    )

    class SecureCommunicationStep12Error(
        block: () -> AccessoryError
    ) : SecureCommunicationError(
        step = 12,
        cause = block()
    )

    class SecureCommunicationStep13Error(block: () -> AccessoryError) : SecureCommunicationError(
        step = 13,
        cause = block()
    )

    class SecureCommunicationStep14Error(block: () -> Throwable) : SecureCommunicationError(
        step = 14,
        cause = block()
    )

    class SecureCommunicationStep15Error(block: () -> Throwable) : SecureCommunicationError(
        step = 15,
        cause = block()
    )

    class SecureCommunicationStep16Error(block: () -> AccessoryError) : SecureCommunicationError(
        step = 16,
        cause = block()
    )

    class SecureCommunicationStep17Error(block: () -> AccessoryError) : SecureCommunicationError(
        step = 17,
        cause = block()
    )

    class SecureCommunicationStep18Error(block: () -> AccessoryError) : SecureCommunicationError(
        step = 18,
        cause = block()
    )

    class SecureCommunicationStep19Error(block: () -> Throwable) : SecureCommunicationError(
        step = 19,
        cause = block()
    )

    class SecureCommunicationStep20Error(block: () -> Throwable) : SecureCommunicationError(
        step = 20,
        cause = block()
    )
}
