/*
 * Groups failures of server requests, auth-token retrieval and downloads under one domain string,
 * each with a fixed code. Subclasses that wrap a lower error either run a block in their
 * constructor or take the error directly, then pass it on as cause; the two singletons carry no
 * cause. The message text is chosen on every read by matching the concrete subclass, so a new
 * subclass needs a new branch there.
 */
package errors2

sealed class RequestingError(
    code: Int,
    cause: Throwable? = null
) : DomainError(
    code = code,
    domain = "SidewalkRequestingError",
    cause = cause
) {
    /**
     * Recomputed on every access. InvalidResponseError, AuthTokenError, DownloadNetworkError and
     * DownloadServerError append the inherited cause's message, and `?.` turns a null cause into
     * the text "null". DownloadHttpError reads its own httpError instead.
     */
    override val message: String
        get() = when (this) {
            is InvalidResponseError -> {
                "Invalid server response with error: ${cause?.message}"
            }
            is AuthTokenError -> {
                "Failed to obtain an auth token with error: ${cause?.message}"
            }
            is AuthTokenTimeoutError -> {
                "Obtain auth token timed out."
            }
            is AuthTokenInvalidError -> {
                "The auth token is not valid."
            }
            is DownloadNetworkError -> {
                "Download request failed with" +
                    " network error: ${cause?.message}"
            }
            is DownloadHttpError -> {
                "Download request failed with" +
                    " HTTP error: ${httpError.message}"
            }
            is DownloadServerError -> {
                "Download request failed with" +
                    " server reported error: ${cause?.message}"
            }
        }

    /**
     * Codes are 401 and 403 to 408; no subclass here uses 402.
     */
    class InvalidResponseError(
        block: () -> ServerError
    ) : RequestingError(
        code = 401,
        cause = block()
    )

    class AuthTokenError(
        block: () -> Throwable
    ) : RequestingError(
        code = 403,
        cause = block()
    )

    /**
     * Passes no cause, so DomainError receives the default null, and the message is fixed text.
     */
    object AuthTokenTimeoutError : RequestingError(
        code = 404
    )

    object AuthTokenInvalidError : RequestingError(
        code = 405
    )

    class DownloadNetworkError(
        cause: Throwable
    ) : RequestingError(
        code = 406,
        cause = cause
    )

    /**
     * Keeps the HttpStatusError as a typed property for message and cause. For status 500 with
     * message "busy", message reads "Download request failed with HTTP error: Server returned HTTP
     * status code=500, message=busy".
     */
    class DownloadHttpError(
        val httpError: HttpStatusError
    ) : RequestingError(
        code = 407,
        cause = httpError
    ) {
        /**
         * Returns httpError, so cause is never null for this subclass, whatever DomainError
         * stores.
         */
        override val cause: Throwable
            get() = httpError
    }

    class DownloadServerError(
        block: () -> ServerReportedError
    ) : RequestingError(
        code = 408,
        cause = block()
    )
}
