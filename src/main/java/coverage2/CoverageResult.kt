/*
 * Decodes one coverage-test record from a bit stream and formats it as a one-line report. The
 * companion's parse reads each field in a fixed order and reads the address last, so every read
 * relies on the earlier ones having consumed exactly their width. The caller supplies
 * sourceFormat, which is stored as given.
 */
package coverage2

import app.constants.ByteFormatter
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import kotlin.math.sqrt

class CoverageResult(
    val linkType: Int,
    val outputPower: Int,
    val totalPongs: Int,
    val totalPkts: Int,
    val meanRssi: Int,
    val meanSnr: Int,
    val stdRssi: Double,
    val stdSnr: Double,
    val meanLatency: Int,
    val receiverAddress: String,
    val sourceFormat: Int
) {
    companion object {
        suspend fun parse(reader: SuspendingBitReader, sourceFormat: Int): CoverageResult {
            // the leading 4 bits are read and not used
            reader.readBits(4)
            val linkType = reader.readBits(4)
            val outputPower = reader.readByte()
            val totalPongs = reader.readShort()
            val totalPkts = reader.readShort()
            val meanRssi = reader.readByte()
            val meanSnr = reader.readByte()
            // Each spread value is the square root of an unsigned byte; for example, a byte of 16
            // becomes 4.0.
            val stdRssi = sqrt(reader.readUnsignedByte().toDouble())
            val stdSnr = sqrt(reader.readUnsignedByte().toDouble())
            val meanLatency = reader.readShort()
            val receiverAddress = readAddress(reader)
            return CoverageResult(
                linkType = linkType,
                outputPower = outputPower,
                totalPongs = totalPongs,
                totalPkts = totalPkts,
                meanRssi = meanRssi,
                meanSnr = meanSnr,
                stdRssi = stdRssi,
                stdSnr = stdSnr,
                meanLatency = meanLatency,
                receiverAddress = receiverAddress,
                sourceFormat = sourceFormat
            )
        }

        // The first 3 bits of the first byte give the address length in bytes.
        suspend fun readAddress(reader: SuspendingBitReader): String {
            // Any failure while reading or formatting returns the fixed fallback string instead of
            // propagating.
            return try {
                val first = reader.readByteArray(1)
                // A second reader over the copied first byte gets the length, because the main
                // reader has already moved past that byte; a length of 3 gives last = 2, so two
                // more bytes are read.
                val last = SuspendingBitReader(ByteArraySource(first)).readBits(3) - 1
                when (last) {
                    0 -> first
                    else -> first + reader.readByteArray(last)
                }.joinToString("", transform = ByteFormatter)
            } catch (e: Throwable) {
                "0000000000"
            }
        }
    }

    /**
     * This is float division, so a totalPkts of zero gives NaN or Infinity instead of throwing.
     */
    val pongRatio = totalPongs * 1f / totalPkts

    /**
     * trimMargin strips the margins and the newlines are then removed, so the report is one line
     * with fields joined by each line's trailing ", ".
     */
    fun toReport() = """Coverage Test: 
            |outputPower = $outputPower, 
            |totalPongs = $totalPongs, 
            |totalPkts = $totalPkts, 
            |meanRssi = $meanRssi, meanSnr = $meanSnr, 
            |stdRssi = $stdRssi, stdSnr = $stdSnr, 
            |meanLatency = $meanLatency
            """.trimMargin().replace("\n", "")
}
