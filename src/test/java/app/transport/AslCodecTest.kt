/*
 * Round-trips notify payloads through AslCodec.encode and decode, checking that the data survives
 * every random padding length and also a payload that leaves no room for padding.
 */
package app.transport

import app.constants.SequenceNumberGenerator
import app.io.ByteArraySource
import com.amazon.sidewalk.SidewalkLogging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class AslCodecTest {
    private val codec = AslCodec(SidewalkLogging { _, _ -> }, SequenceNumberGenerator(SequenceNumberGenerator.WIDE_RANGE))

    private fun roundTrip(data: ByteArray): ByteArray = runBlocking {
        val bytes = codec.encode(true, null, Operation.NotifyOperation.instance, 1, 0, data, PairSection(1, 2))
        codec.decode(byteArrayOf(1), ByteArraySource(bytes)).data
    }

    @Test
    fun networkDataDecodesWithEveryPaddingSize() {
        // 225 data bytes and a 2-byte pair leave 1 to 28 random padding bytes, so pair and padding
        // often pass 28 bytes together; 254 data bytes leave room for none.
        val data = ByteArray(225) { it.toByte() }
        // With padding lengths from 1 to 28, 300 repeats make it likely that every length is drawn
        // at least once.
        repeat(300) { assertArrayEquals(data, roundTrip(data)) }
        val full = ByteArray(254) { it.toByte() }
        assertArrayEquals(full, roundTrip(full))
    }
}
