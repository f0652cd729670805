/*
 * Groups packets and, on first access, derives the first packet's transaction id and all payloads
 * joined in list order.
 */
package app.chunk

class PacketSequence(
    val packets: List<Packet>,
) {
    /**
     * An empty list makes both lazy values throw.
     */
    val transactionId: Int by lazy { packets[0].transactionId }
    val joinedPayload: ByteArray by lazy { packets.map { it.payload }.reduce { d, acc -> d + acc } }

    override fun toString(): String {
        return buildString {
            appendLine()
            packets.forEachIndexed { index, packet ->
                appendLine("$index: $packet")
            }
        }
    }
}
