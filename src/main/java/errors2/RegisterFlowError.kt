/*
 * Defines one error type for each failing step, 6 through 41, of a registration flow, and each
 * type wraps the lower-level error produced at that step. A subclass passes its step number and
 * the result of its block to this base. The base forwards them to DomainError as code and cause
 * under a fixed domain string, and builds the message once. Steps 6, 10, 16, 19, 20, 29, 35, 38
 * and 41 wrap a RequestingError; every other step wraps an AccessoryError.
 */
package errors2

// Wraps the error raised at the given step of the registration flow.
sealed class RegisterFlowError(
    step: Int,
    cause: Throwable
) : DomainError(
    code = step,
    domain = "SidewalkRegisterFlowError",
    cause = cause
) {
    /**
     * Re-declares the inherited cause as non-null. It holds the same constructor argument that
     * goes to DomainError, so callers can read cause.message without a null check.
     */
    override val cause: Throwable = cause

    /**
     * Built once at construction, not on each read, and no space follows the colon. For example,
     * step 7 with a cause message of "timeout" gives "Failed to register at step 7:timeout", and a
     * cause whose message is null gives "Failed to register at step 7:null".
     */
    override val message: String = "Failed to register at step $step:" +
        "${cause.message}"

    /**
     * The step number is also the DomainError code. Codes 8 to 20 recur in
     * SecureCommunicationError, so only domain tells the two apart. Each block runs once,
     * inside the constructor, and its result becomes cause.
     */
    class RegisterStep6Error(block: () -> RequestingError) : RegisterFlowError(
        step = 6,
        cause = block()
    )

    /**
     * From here on the classes differ only in step number and in whether the block yields an
     * AccessoryError or a RequestingError. Because the class is sealed, a `when` over
     * RegisterFlowError must name all 36 step classes.
     */
    class RegisterStep7Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 7,
        cause = block()
    )

    class RegisterStep8Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 8,
        cause = block()
    )

    class RegisterStep9Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 9,
        cause = block()
    )

    class RegisterStep10Error(block: () -> RequestingError) : RegisterFlowError(
        step = 10,
        cause = block()
    )

    class RegisterStep11Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 11,
        cause = block()
    )

    class RegisterStep12Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 12,
        cause = block()
    )

    class RegisterStep13Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 13,
        cause = block()
    )

    class RegisterStep14Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 14,
        cause = block()
    )

    class RegisterStep15Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 15,
        cause = block()
    )

    class RegisterStep16Error(block: () -> RequestingError) : RegisterFlowError(
        step = 16,
        cause = block()
    )

    class RegisterStep17Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 17,
        cause = block()
    )

    class RegisterStep18Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 18,
        cause = block()
    )

    class RegisterStep19Error(block: () -> RequestingError) : RegisterFlowError(
        step = 19,
        cause = block()
    )

    /**
     * Steps 19 and 20 are the only adjacent steps that both wrap a RequestingError.
     */
    class RegisterStep20Error(block: () -> RequestingError) : RegisterFlowError(
        step = 20,
        cause = block()
    )

    class RegisterStep21Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 21,
        cause = block()
    )

    class RegisterStep22Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 22,
        cause = block()
    )

    class RegisterStep23Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 23,
        cause = block()
    )

    class RegisterStep24Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 24,
        cause = block()
    )

    class RegisterStep25Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 25,
        cause = block()
    )

    class RegisterStep26Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 26,
        cause = block()
    )

    class RegisterStep27Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 27,
        cause = block()
    )

    class RegisterStep28Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 28,
        cause = block()
    )

    class RegisterStep29Error(block: () -> RequestingError) : RegisterFlowError(
        step = 29,
        cause = block()
    )

    class RegisterStep30Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 30,
        cause = block()
    )

    class RegisterStep31Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 31,
        cause = block()
    )

    class RegisterStep32Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 32,
        cause = block()
    )

    class RegisterStep33Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 33,
        cause = block()
    )

    class RegisterStep34Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 34,
        cause = block()
    )

    class RegisterStep35Error(block: () -> RequestingError) : RegisterFlowError(
        step = 35,
        cause = block()
    )

    class RegisterStep36Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 36,
        cause = block()
    )

    class RegisterStep37Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 37,
        cause = block()
    )

    class RegisterStep38Error(block: () -> RequestingError) : RegisterFlowError(
        step = 38,
        cause = block()
    )

    class RegisterStep39Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 39,
        cause = block()
    )

    class RegisterStep40Error(block: () -> AccessoryError) : RegisterFlowError(
        step = 40,
        cause = block()
    )

    /**
     * Step 41 is the highest step. Its block, like every block here, runs inside the constructor,
     * so an exception thrown by the block leaves the constructor and no error object is created.
     */
    class RegisterStep41Error(block: () -> RequestingError) : RegisterFlowError(
        step = 41,
        cause = block()
    )
}
