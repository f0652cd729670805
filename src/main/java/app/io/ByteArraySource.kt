/*
 * Serves a byte array through the suspend read contract, advancing position and returning -1 once
 * every byte is consumed.
 */
package app.io

class ByteArraySource(val bytes: ByteArray) : ByteSource {
    @Volatile private var position: Int = 0

    override suspend fun read(buffer: ByteArray, offset: Int, count: Int): Int {
        require(offset >= 0) { "offset" }
        require(count >= 0) { "count" }
        require(offset + count.coerceAtMost(bytes.size - position) <= buffer.size) { "Supplied buffer shouldn't overflow." }

        if (position == bytes.size) {
            return -1
        }

        // Copies at most what remains; with 3 bytes left and count 10 it copies 3.
        val iterCount = count.coerceAtMost(bytes.size - position)
        System.arraycopy(bytes, position, buffer, offset, iterCount)
        position += iterCount
        return iterCount
    }

    fun available(): Int =
        bytes.size - position
}
