// Part of the cloud stand-in (see README): the halo get-time answers. The gateway time echoes the token of
// the phone's request with the cloud's GPS time; the end-node time hands out fresh keys for the device.
// Both are flex frames holding an ASL packet, built here and read by the library as a real cloud's would be.
package stubs

import app.constants.SequenceNumberGenerator
import app.io.ByteArraySource
import app.transport.AslCodec
import app.transport.Operation
import com.amazon.sidewalk.SidewalkLogging
import java.nio.ByteBuffer
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking

object TimeService {
    private val asl = AslCodec(SidewalkLogging { _, _ -> }, SequenceNumberGenerator(SequenceNumberGenerator.WIDE_RANGE))
    private val random = SecureRandom()
    private const val GPS_EPOCH = 315964782L

    fun gateway(r: CloudStandIn.Recorded): ByteArray {
        val request = DeviceSession.parse(SimDevice.unhex(r.json()["ringnetCommand"].asString))
        val packet = runBlocking { asl.decode(request.fields[16]!!, ByteArraySource(request.payload)) }
        val token = packet.data.copyOfRange(8, 12)
        val gps = (System.currentTimeMillis() / 1000 - GPS_EPOCH).toInt()
        val payload = ByteBuffer.allocate(12).putInt(gps).putInt(0).put(token).array()
        return frame(264, payload)
    }

    fun endNode(): ByteArray = frame(550, ByteArray(25).also(random::nextBytes))

    private fun frame(id: Int, payload: ByteArray): ByteArray {
        val bytes = asl.encode(false, null, Operation.ResponseOperation.instance, 0, id, payload)
        val counter = ByteBuffer.allocate(4).putInt((System.currentTimeMillis() / 1000).toInt()).array()
        return DeviceSession.frame(
            sortedMapOf(1 to byteArrayOf(0x27), 16 to byteArrayOf(0x22), 28 to counter, 33 to byteArrayOf(random.nextInt(100).toByte())),
            bytes,
        )
    }
}
