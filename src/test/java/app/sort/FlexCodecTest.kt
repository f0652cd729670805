/*
 * Seals a payload with FlexCodec.encodeSecurely under a fixed 16-byte key, then opens it by
 * parsing the flex header and decoding from the same source. It checks that a frame opens once,
 * that replaying it is refused as a duplicate sequence, and that a one-bit change fails
 * decryption.
 */
package app.sort

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.auth.AuthMaterialRepository
import app.io.ByteArraySource
import cloud.HaloService
import com.amazon.sidewalk.HostSetup
import com.amazon.sidewalk.SidewalkLogging
import errors2.LinkLayerError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlexCodecTest {
    private val logger = SidewalkLogging { _, _ -> }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val codec = FlexCodec(context, AuthMaterialRepository(context, HaloService.create(context), HostSetup.Token, logger), logger)
    /**
     * Bytes 0 to 15; the same key both seals and opens.
     */
    private val key = ByteArray(16) { it.toByte() }

    private fun seal(content: ByteArray) = codec.encodeSecurely(
        "ep", Chunk.SourceChunk(byteArrayOf(0x27)), Operand.EncodedOperand(byteArrayOf(1, 2, 3, 4)), Mode.Enabled, key, content,
    )

    /**
     * parseFlexHeader and decodeFlex read the same source, in that order.
     */
    private fun open(frame: ByteArray) = runBlocking {
        val src = ByteArraySource(frame)
        codec.decodeFlex(src, codec.parseFlexHeader(src), key)
    }

    @Test
    fun opensSealedFrameOnceAndRejectsReplay() {
        val frame = seal("asl".toByteArray())
        assertArrayEquals("asl".toByteArray(), open(frame))
        // The same codec instance opens both times, so it refuses the second open of identical
        // bytes.
        assertThrows(LinkLayerError.DuplicateLinkSequenceError::class.java) { open(frame) }
    }

    @Test
    fun rejectsTamperedPayload() {
        val frame = seal("asl".toByteArray())
        // Flips the lowest bit of the last byte.
        val tampered = frame.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertThrows(LinkLayerError.DecryptFailedError::class.java) { open(tampered) }
    }
}
