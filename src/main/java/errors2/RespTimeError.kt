/*
 * Models failures in getting time: the gateway request, decoding the RESP_TIME reply and decoding
 * the NOTIFY_PROXY_RESP_TIME reply. Wrapping cases take a lambda that runs at construction to
 * supply the cause. Address and payload cases keep the rejected command class and id or the raw
 * bytes, and the message getter formats each case and shows payloads as hex.
 */
package errors2

sealed class RespTimeError(cause: Throwable? = null) : Throwable(cause) {
    /**
     * Only a RequestingError can be the cause here, while the other wrapping cases accept any
     * Throwable.
     */
    class GatewayTimeError(block: () -> RequestingError) : RespTimeError(block())
    class DecodeRespTimeError(block: () -> Throwable) :
        RespTimeError(block())

    class InvalidRespTimeAddress(val cmdClass: Int, val cmdId: Int) : RespTimeError()
    class InvalidRespTimePayload(val payload: ByteArray) : RespTimeError()
    class EndNodeTimeError(block: () -> Throwable) : RespTimeError(block())
    class DecodeNotifyProxyTimeError(block: () -> Throwable) :
        RespTimeError(block())

    class InvalidNotifyProxyAddress(val cmdClass: Int, val cmdId: Int) : RespTimeError()
    class InvalidNotifyProxyPayload(val payload: ByteArray) : RespTimeError()
    /**
     * When the cause is null, or has no message, the text ends in "null", because the template
     * prints a null string.
     */
    class UnknownTimeError(block: () -> Throwable) : RespTimeError(block())

    override val message: String
        get() = when (this) {
            is GatewayTimeError ->
                "GatewayGetTimeError: ${cause?.message}"
            is DecodeRespTimeError -> "Decode RESP_TIME failed: ${cause?.message}"
            is InvalidRespTimeAddress -> "Invalid RESP_TIME address, cmdCls=$cmdClass, cmdId=$cmdId"
            is InvalidRespTimePayload -> "Invalid RESP_TIME payload, expected size=12, actual size=${payload.size}, payload=${payload.joinToString(separator = "") { "0x%02X ".format(it) }}"
            is EndNodeTimeError -> "EndNodeGetTimeError: ${cause?.message}"
            is DecodeNotifyProxyTimeError -> "Decode NOTIFY_PROXY_RESP_TIME failed: ${cause?.message}"
            is InvalidNotifyProxyAddress -> "Invalid NOTIFY_PROXY_RESP_TIME address, cmdCls=$cmdClass, cmdId=$cmdId"
            is InvalidNotifyProxyPayload -> "Invalid NOTIFY_PROXY_RESP_TIME payload, expected size=25, actual size=${payload.size}, payload=${payload.joinToString(separator = "") { "0x%02X ".format(it) }}"
            is UnknownTimeError -> "Unknown error: ${cause?.message}"
        }
}
