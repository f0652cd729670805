package coverage2

import app.io.ByteArraySource
import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogging
import java.io.EOFException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CoverageParsersTest {
    private val logger = SidewalkLogging { _, _ -> }
    private fun reader(vararg bytes: Int) = SuspendingBitReader(ByteArraySource(ByteArray(bytes.size) { bytes[it].toByte() }))

    @Test
    fun eventParserRejectsShortOrUnknownEvents() = runBlocking {
        assertThrows(EOFException::class.java) { runBlocking { CoverageResult2.COLLECTOR.collect(4, reader(0x01, 14, 1), logger) } }
        assertNull(CoverageResult2.COLLECTOR.collect(9, reader(1, 2, 3), logger))
    }

    @Test
    fun reportParserRejectsTruncatedReport() = runBlocking {
        assertThrows(EOFException::class.java) { runBlocking { CoverageResult.measure(reader(0x01, 14, 0, 3), 1) } }
        Unit
    }
}
