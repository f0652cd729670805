/*
 * Tags a de-registration failure with its step number as the code and requires a non-null cause.
 */
package errors2

sealed class DeregisterFlowError(code: Int, override val cause: Throwable) : DomainError(code, "SidewalkDeregisterFlowError", cause) {
    class StepZeroError(block: () -> Throwable) : DeregisterFlowError(0, block())
    class StepOneError(block: () -> Throwable) : DeregisterFlowError(1, block())
    class StepTwoError(block: () -> RequestingError) : DeregisterFlowError(2, block())
    class StepThreeError(block: () -> AccessoryError) : DeregisterFlowError(3, block())
    class StepFiveError(block: () -> AccessoryError) : DeregisterFlowError(5, block())

    /**
     * Computed once at construction: StepTwoError whose cause message is "timeout" gives "Failed
     * to de-register at step 2:timeout".
     */
    val failureMessage: String = "Failed to de-register at step $code:${cause.message}"

    override val message: String
        get() = failureMessage
}
