package app.telemetry

/**
 * The keys and flex fields read from the end node time sync response, in the order they are read.
 */
class KeyBundle(
    val authKey: ByteArray,
    val appServerKey: ByteArray,
    val randomKey: ByteArray,
    val linkSequenceNumber: Int,
    val secRefCounter: Int,
)
