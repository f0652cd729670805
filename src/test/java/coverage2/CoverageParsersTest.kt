/*
 * Feeds hand-built byte sequences to the coverage parsers through a SuspendingBitReader over a
 * byte array. An event that runs out of bytes must throw EOFException, and an unknown event id
 * must give null. Packet metadata must take its output power from both signal and link results,
 * and a truncated report must throw.
 */
package coverage2

import app.io.ByteArraySource
import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.internal.api.coverage.CoverageLogObj
import java.io.EOFException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CoverageParsersTest {
    private val logger = SidewalkLogging { _, _ -> }
    private fun reader(vararg bytes: Int) = SuspendingBitReader(ByteArraySource(ByteArray(bytes.size) { bytes[it].toByte() }))

    @Test
    fun eventParserRejectsShortOrUnknownEvents() = runBlocking {
        assertThrows(EOFException::class.java) { runBlocking { PingPongResult.COLLECTOR.collect(4, reader(0x01, 14, 1), logger) } }
        // Event id 9 is not one the collector knows, so collect gives null.
        assertNull(PingPongResult.COLLECTOR.collect(9, reader(1, 2, 3), logger))
    }

    @Test
    fun packetMetadataTakesOutputPowerFromSignalAndLinkResults() = runBlocking {
        val signal = PingPongResult.COLLECTOR.collect(3, reader(0x02, -5, -80, 7, 0, 0, 0, 1, 0, 20), logger)!!
        val link = PingPongResult.COLLECTOR.collect(4, reader(0x02, 14, 8, 0, 0, 0, 1, 0, 90), logger)!!
        // Signal and link results are built from different byte layouts, so both are checked for
        // output power; neither gives a packet length.
        listOf(signal to 20, link to 14).forEach { (result, power) ->
            val meta = CoverageLogObj.PktMeta.from(result)
            assertEquals(power, meta.outputPower)
            assertNull(meta.packetLength)
        }
    }

    @Test
    fun reportParserRejectsTruncatedReport() = runBlocking {
        assertThrows(EOFException::class.java) { runBlocking { CoverageResult.parse(reader(0x01, 14, 0, 3), 1) } }
        // Ends the runBlocking body with Unit: otherwise it would return the caught exception, and
        // a JUnit test method must return void.
        Unit
    }
}
