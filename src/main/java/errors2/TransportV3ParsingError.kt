/*
 * Describes why transport input was rejected during parsing, with cases coded 1 to 5 in their own
 * DomainError domain. Each case keeps the rejected value so the message can show it.
 */
package errors2

sealed class TransportV3ParsingError(code: Int) : DomainError(code, "TransportV3ParsingErrorDomain") {
    class InvalidMagicWord(val magicWord: Int) : TransportV3ParsingError(1)
    class UnsupportedVersion(val major: Int, val minor: Int) : TransportV3ParsingError(2)
    class InvalidFragmentLength(val fragmentLength: Int) : TransportV3ParsingError(3)
    /**
     * The case carries no value, so its message states the rejected length as a literal.
     */
    class InvalidMaxTransactionLength() : TransportV3ParsingError(4)
    /**
     * For example, packetLength 300 and transactionLength 256 give "Packet length 300 must not be
     * larger than transaction length 256."
     */
    class PacketLengthTooLarge(val packetLength: Int, val transactionLength: Int) : TransportV3ParsingError(5)

    override val message: String
        get() = when (this) {
            is InvalidMagicWord ->
                "Invalid transport magic word $magicWord, expected 0x03FE."
            is UnsupportedVersion -> "Unsupported transport version $major.$minor."
            is InvalidFragmentLength -> "Packet fragment length must be positive: $fragmentLength."
            is InvalidMaxTransactionLength -> "Max transaction length must be positive: 0."
            is PacketLengthTooLarge -> "Packet length $packetLength must not be larger than " + "transaction length $transactionLength."
        }
}
