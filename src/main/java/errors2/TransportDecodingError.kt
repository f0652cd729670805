/*
 * Reports packets that do not fit the known streams, packet types or open transactions. Each case
 * keeps the ids involved and a fixed code from 1 to 4 under one DomainError domain.
 */
package errors2

sealed class TransportDecodingError(code: Int) : DomainError(code, "TransportDecodingErrorDomain") {
    class InvalidStream(val streamId: Int) : TransportDecodingError(1)
    class InvalidPacketType(val packetType: Int) : TransportDecodingError(2)
    /**
     * Code 3 means the transaction id is already open on that stream, and code 4 means no such
     * transaction is open; both keep the id pair for the message.
     */
    class TransactionCollision(val transactionId: Int, val streamId: Int) : TransportDecodingError(3)
    class NoActiveTransaction(val transactionId: Int, val streamId: Int) : TransportDecodingError(4)

    override val message: String
        get() = when (this) {
            is InvalidStream ->
                "Invalid stream: $streamId"
            is InvalidPacketType -> "Invalid packet type $packetType"
            is TransactionCollision -> "Detected transaction collision. " + "Transaction with id:$transactionId" +
                    " on a stream:$streamId already exists."
            is NoActiveTransaction -> "Invalid packet. There is no active transaction with id:$transactionId" + " on a stream:$streamId."
        }
}
