/*
 * Lists the ways a server response can fail to be used: empty, undecodable, missing a session ID
 * or device ID, or holding an unexpected command count. Each case has a code from 201 to 205 under
 * one domain, and only the decode failure carries a cause.
 */
package errors2

sealed class ServerError(
    code: Int,
    cause: Throwable? = null
) : DomainError(
    code = code,
    domain = "SidewalkServerError",
    cause = cause
) {

    /**
     * DecodeResponseError is the only class here, so only it is matched with `is`. Its text ends
     * with the inherited cause's message, or with "null" when the cause is absent.
     */
    override val message: String
        get() = when (this) {
            EmptyResponseError -> {
                "The server response is empty."
            }
            is DecodeResponseError -> {
                "Failed to decode the server" +
                    " response with error: ${cause?.message}"
            }
            MissingSessionIdError -> {
                "The session ID is missing from the server response HTTP header."
            }
            UnexpectedCommandCountError -> {
                "Receive unexpected number of HaloCommand from the server."
            }
            MissingDeviceIdError -> {
                "The WirelessDeviceId is missing from the server response."
            }
        }

    object EmptyResponseError : ServerError(
        code = 201
    )

    class DecodeResponseError(
        block: () -> Throwable
    ) : ServerError(
        code = 202,
        cause = block()
    )

    object MissingSessionIdError : ServerError(
        code = 203
    )

    object UnexpectedCommandCountError : ServerError(
        code = 204
    )

    object MissingDeviceIdError : ServerError(
        code = 205
    )
}
