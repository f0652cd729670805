/*
 * Builds a Throwable whose message text is the only place the HTTP status code and server message
 * are kept.
 */
package errors2

class HttpStatusError(
    code: Int,
    message: String
) : Throwable(
    message = "Server returned HTTP status code=$code, message=$message"
)
