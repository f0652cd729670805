package coverage2

import app.io.ByteArraySource
import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogging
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
    fun eventParserReadsPongAndRejectsShortOrUnknownEvents() = runBlocking {
        val pong = CoverageResult2.COLLECTOR.collect(3, reader(0x01, 8, 0xBA, 1, 0, 0, 0, 10, 25, 0), logger) as CoverageResult2.SignalResult
        assertEquals(10_100L, pong.gpsTime)
        assertThrows(EOFException::class.java) { runBlocking { CoverageResult2.COLLECTOR.collect(4, reader(0x01, 14, 1), logger) } }
        assertNull(CoverageResult2.COLLECTOR.collect(9, reader(1, 2, 3), logger))
    }

    @Test
    fun reportParserReadsTotalsAndRejectsTruncatedReport() = runBlocking {
        val report = CoverageResult.measure(reader(0x01, 14, 0, 3, 0, 5, 0xBA, 8, 16, 4, 0, 200, 0xA0, 0x11, 0x22, 0x33, 0x44), 1)
        assertEquals(3, report.totalPongs)
        assertEquals(5, report.totalPkts)
        assertEquals(4.0, report.stdRssi, 0.0)
        assertThrows(EOFException::class.java) { runBlocking { CoverageResult.measure(reader(0x01, 14, 0, 3), 1) } }
        Unit
    }
}
