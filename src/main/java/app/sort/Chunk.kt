/*
 * Wraps a byte array; SourceChunk is a subtype that carries source bytes.
 */
package app.sort

sealed class Chunk(val bytes: ByteArray) {
    val index = 0

    class SourceChunk(src: ByteArray) : Chunk(src)
}
