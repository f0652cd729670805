/*
 * Gives each numbered error the server reports, 100 through 114, its own subclass, so callers can
 * tell codes apart by type. Each case passes its fixed code and a shared domain string to
 * DomainError and takes its message text from the caller.
 */
package errors2

/**
 * Subclasses fix the code, so choosing a type also chooses the number.
 */
sealed class ServerReportedError(code: Int) : DomainError(code, "SidewalkServerReportedError") {
    /**
     * The message constructor parameter overrides Throwable's message, so the shown text is
     * exactly what the caller passes.
     */
    class ErrorCode100(override val message: String) : ServerReportedError(100)
    class ErrorCode101(override val message: String) : ServerReportedError(101)
    class ErrorCode102(override val message: String) : ServerReportedError(102)
    class ErrorCode103(override val message: String) : ServerReportedError(103)
    class ErrorCode104(override val message: String) : ServerReportedError(104)
    class ErrorCode105(override val message: String) : ServerReportedError(105)
    class ErrorCode106(override val message: String) : ServerReportedError(106)
    class ErrorCode107(override val message: String) : ServerReportedError(107)
    class ErrorCode108(override val message: String) : ServerReportedError(108)
    class ErrorCode109(override val message: String) : ServerReportedError(109)
    class ErrorCode110(override val message: String) : ServerReportedError(110)
    class ErrorCode111(override val message: String) : ServerReportedError(111)
    class ErrorCode112(override val message: String) : ServerReportedError(112)
    class ErrorCode113(override val message: String) : ServerReportedError(113)
    class ErrorCode114(override val message: String) : ServerReportedError(114)
}
