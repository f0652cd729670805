/*
 * Maps stream codes 0 through 7 to singleton stream identifiers and throws a decoding error for
 * any other code. The packet encoders write this value into a four-bit field.
 */
package app.chunk

import errors2.TransportDecodingError

sealed class StreamId(val value: Int) {
    /**
     * Because the companion is named, callers can reach fromValue as StreamId.fromValue or as
     * StreamId.StreamIdFactory.fromValue.
     */
    companion object StreamIdFactory {
        fun fromValue(value: Int): StreamId =
            when (value) {
                0 -> Control
                1 -> Ping
                2 -> Setup
                3 -> Status
                4 -> Reset
                5 -> Data
                6 -> Close
                7 -> Error
                else -> throw TransportDecodingError.InvalidStream(value)
            }
    }

    object Control : StreamId(0)
    object Ping : StreamId(1)
    object Setup : StreamId(2)
    object Status : StreamId(3)
    object Reset : StreamId(4)
    object Data : StreamId(5)
    object Close : StreamId(6)
    object Error : StreamId(7)
}
