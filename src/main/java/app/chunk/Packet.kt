package app.chunk

/**
 * These fields are shared by every packet kind, and each subclass defines its own byte encoding.
 */
sealed class Packet(
    val streamId: StreamId,
    val transactionId: Int,
    val sequence: Int,
    val type: ChunkKind,
    val payload: ByteArray,
){
    abstract fun encode(): ByteArray
}
