package app.transport

import app.constants.BoundedQueue

/**
 * Duplicate check window of AslCodec.decode: the last queueSize headers of each of the most
 * recent sources.
 */
class QueueConfig(
    val queueSize: Int = 5,
    val sourceQueue: BoundedQueue<PacketSource> = BoundedQueue(16)
)

/**
 * The headers recently received from one source, keyed by its flex SRC value.
 */
class PacketSource(val source: ByteArray, val headerQueue: BoundedQueue<PacketHeader>)
