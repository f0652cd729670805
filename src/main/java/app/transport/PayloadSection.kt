/*
 * Each subclass fixes its block kind (0 empty, 1 pair, 2 timing), and encode writes its fields as
 * raw bytes, with toByte keeping only the low eight bits of each Int.
 */
package app.transport

/**
 * The section of a network-data block that comes before its padding; kind is the block's 4-bit
 * type, as NetworkData.Parser reads it.
 */
sealed class PayloadSection(val kind: Int) {
    abstract fun encode(): ByteArray
}

object EmptySection : PayloadSection(0) {
    override fun encode(): ByteArray = ByteArray(0)
}

class PairSection(val c1: Int, val c2: Int) : PayloadSection(1) {
    override fun encode(): ByteArray = byteArrayOf(c1.toByte(), c2.toByte())
}

class TimingSection(val c1: Int, val c2: Int, val c3: Int, val block: DataBlock) : PayloadSection(2) {
    /**
     * Three counters come first, then the block's type as one byte, then its data unchanged.
     */
    override fun encode(): ByteArray = byteArrayOf(c1.toByte(), c2.toByte(), c3.toByte(), block.type.toByte()) + block.data
}
