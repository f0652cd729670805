/*
 * Maps the type codes 0, 1 and 2 to singleton chunk kinds and throws a decoding error for any
 * other code.
 */
package app.chunk

import errors2.TransportDecodingError

sealed class ChunkKind(val value: Int) {
    companion object {
        fun fromValue(value: Int): ChunkKind =
            when (value) {
                0 -> Full
                1 -> Tagged
                2 -> Plain
                else -> throw TransportDecodingError.InvalidPacketType(value)
            }
    }

    object Full : ChunkKind(0)
    object Tagged : ChunkKind(1)
    object Plain : ChunkKind(2)
}
