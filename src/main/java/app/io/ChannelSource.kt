/*
 * Adapts a channel of byte chunks to ByteSource, suspending to receive a new chunk only when the
 * leftover one is empty.
 */
package app.io

import kotlin.math.min
import kotlinx.coroutines.channels.ReceiveChannel

class ChannelSource(private val channel: ReceiveChannel<ByteArray>) : ByteSource {
    private var pending = ByteArray(0)

    override suspend fun read(buffer: ByteArray, offset: Int, count: Int): Int {
        if (pending.isEmpty()) {
            pending = channel.receive()
        }
        val actual = min(pending.size, count)
        System.arraycopy(pending, 0, buffer, offset, actual)
        // Keeps the unread tail for the next read.
        pending = pending.copyOfRange(fromIndex = actual, toIndex = pending.size)
        return actual
    }
}
