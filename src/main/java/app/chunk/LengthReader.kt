/*
 * Parses a version 3 transport header in a fixed order: magic word, major and minor version bytes,
 * fragment length, then total transaction length. It returns the pair (fragment, total), and the
 * first failed check throws a parsing error.
 */
package app.chunk

import app.io.SuspendingBitReader
import errors2.TransportV3ParsingError

object LengthReader {
    suspend fun readLengths(br: SuspendingBitReader): Pair<Int, Int> {
        val magic =
            br.readShort()

        // The magic word must equal 0xfe03, and otherwise the reader stops before the version
        // bytes.
        if (magic != 0xfe03) {
            throw TransportV3ParsingError.InvalidMagicWord(
                magic,
            )
        }

        val major =
            br.readUnsignedByte()

        val minor =
            br.readUnsignedByte()

        // Only major 3 is accepted, while any minor value passes and is reported only in the
        // error.
        if (major != 3) {
            throw TransportV3ParsingError.UnsupportedVersion(
                major,
                minor,
            )
        }

        val fragmentLength =
            br.readShort()

        // Zero and negative fragment lengths are rejected before the total is read.
        if (fragmentLength <= 0) {
            throw TransportV3ParsingError.InvalidFragmentLength(
                fragmentLength,
            )
        }

        val totalTransactionLength =
            br.readShort()

        // Total must cover one fragment: fragmentLength 20 with total 50 passes, fragmentLength 60
        // with total 50 throws.
        if (totalTransactionLength < fragmentLength) {
            throw TransportV3ParsingError.PacketLengthTooLarge(
                fragmentLength,
                totalTransactionLength,
            )
        }

        return Pair(fragmentLength, totalTransactionLength)
    }
}
