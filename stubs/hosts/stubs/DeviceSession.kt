// Part of the BLE device stand-in (see README): a simulated device's side of an open session. It reads the
// phone's flex frames (AES-GCM with a 32-bit tag under CMAC-derived keys, written here on the device's
// own), decodes their ASL packets with the library's AslCodec, and answers app messages, coverage commands
// and metric requests; it can also send app messages of its own. Nothing here is the library's logic.
package stubs

import app.constants.SequenceNumberGenerator
import app.io.ByteArraySource
import app.transport.AslCodec
import app.transport.Operation
import com.amazon.sidewalk.SidewalkLogging
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking

object DeviceSession {
    private val logger = SidewalkLogging { _, _ -> }
    private val asl = java.util.concurrent.ConcurrentHashMap<String, AslCodec>()
    private val linkSeq = AtomicInteger(1)
    /** Coverage events each device sent in its running test: pings, pongs. */
    val coverage = java.util.concurrent.ConcurrentHashMap<String, IntArray>()
    /** Every coverage command a device received: ASL id to payload. */
    val coverageCommands = java.util.concurrent.CopyOnWriteArrayList<Pair<Int, ByteArray>>()

    fun install() {
        DeviceProtocol.sessionHandler = ::onFrame
        DeviceProtocol.wrapAnswer = { link, answer -> plainFrame(link, 0x21, answer) }
    }

    private fun codec(device: SimDevice) = asl.getOrPut(device.smsn) {
        AslCodec(logger, SequenceNumberGenerator(SequenceNumberGenerator.WIDE_RANGE))
    }

    /** Sends an app message from the device: ASL class 1 id 0 with the given operation (0 Get .. 3 Response). */
    fun send(device: SimDevice, operation: Int, payload: ByteArray) {
        val link = BleDeviceStandIn.links[device.smsn] ?: error("${device.name} has no open link")
        sendAsl(link, operation, 1, 0, payload)
    }

    private fun onFrame(link: DeviceLink, frame: ByteArray): Boolean {
        val flex = runCatching { parse(frame) }.getOrNull() ?: return false
        val key = DeviceProtocol.key(link)
        if (flex.fields[4]?.get(0)?.toInt() != 1 || key == null) {
            // A plain frame: the phone setting the device's clock after a time sync.
            link.device.haloCommands.add("time:" + SimDevice.hex(frame))
            if (link.device.wantsTimeSync) {
                link.device.wantsTimeSync = false
                BleDeviceStandIn.main.post { BleDeviceStandIn.advertise(link.device) }
            }
            return true
        }
        val plain = decrypt(key, flex) ?: return true
        val packet = runBlocking { codec(link.device).decode(flex.fields[16]!!, ByteArraySource(plain)) }
        val cls = packet.header.address.commandClass
        val id = packet.header.address.commandId
        val op = opCode(packet.header.operation)
        val device = link.device
        when {
            cls == 1 && id == 0 -> device.receivedMessages.add(op to packet.data)
            cls == 2 -> coverageCommand(link, id, packet.data)
            cls == 11 && id == 0 -> {
                val frames = device.metrics.toList()
                sendAsl(link, 3, 11, 0, byteArrayOf(0, frames.size.toByte()))
                frames.forEach { link.send(plainFrame(link, 0x22, it)) }
            }
        }
        return true
    }

    private fun coverageCommand(link: DeviceLink, id: Int, payload: ByteArray) {
        coverageCommands.add(id to payload)
        val counts = coverage.getOrPut(link.device.smsn) { IntArray(2) }
        when (id) {
            0 -> { // configuration: accept, then one ping each interval until the duration ends, each answered by a pong but the last
                sendAsl(link, 3, 2, 0, ByteArray(0))
                val interval = (payload[2].toInt() and 0x3F) shl 8 or (payload[3].toInt() and 0xFF)
                val pings = ByteBuffer.wrap(payload, 4, 4).int / interval
                val test = Any().also { link.state["coverage"] = it }
                for (n in 1..pings) BleDeviceStandIn.main.postDelayed({
                    if (link.state["coverage"] !== test) return@postDelayed
                    val gps = (System.currentTimeMillis() / 1000 - 315964782).toInt()
                    sendAsl(link, 2, 2, 4, byteArrayOf(0x01, 14, n.toByte()) + int(gps) + byteArrayOf(0, 0))
                    counts[0]++
                    if (n == pings) {
                        sendAsl(link, 2, 2, 5, byteArrayOf(n.toByte()))
                    } else {
                        sendAsl(link, 2, 2, 3, byteArrayOf(0x01, 8, -70, n.toByte()) + int(gps) + byteArrayOf(50, 0))
                        counts[1]++
                    }
                }, (n - 1) * interval * 1000L)
            }
            1 -> {
                link.state.remove("coverage")
                sendAsl(link, 3, 2, 1, ByteArray(0))
            }
            2 -> { // report: totals of what this test sent
                link.state.remove("coverage")
                val report = byteArrayOf(0x01, 14) + short(counts[1]) + short(counts[0]) +
                    byteArrayOf(-70, 8, 0, 0) + short(200) + byteArrayOf(0xA0.toByte(), 0x11, 0x22, 0x33, 0x44)
                coverage.remove(link.device.smsn)
                sendAsl(link, 3, 2, 2, report, mapOf(17 to byteArrayOf(1)))
            }
        }
    }

    private fun sendAsl(link: DeviceLink, operation: Int, cls: Int, id: Int, payload: ByteArray, extra: Map<Int, ByteArray> = emptyMap()) {
        val key = DeviceProtocol.key(link) ?: return
        val bytes = codec(link.device).encode(true, null, operationOf(operation), cls, id, payload)
        val fields = sortedMapOf(
            1 to byteArrayOf(0x27), 4 to byteArrayOf(1), 16 to SimDevice.unhex(link.device.txId),
            28 to int((System.currentTimeMillis() / 1000).toInt()), 33 to int(linkSeq.getAndIncrement()), 43 to byteArrayOf(1),
        )
        fields.putAll(extra)
        link.send(encrypt(key, fields, bytes))
    }

    /** A frame without encryption, as a device sends metrics (DST 0x22) or wraps halo answers. */
    private fun plainFrame(link: DeviceLink, dst: Int, payload: ByteArray): ByteArray =
        frame(sortedMapOf(1 to byteArrayOf(dst.toByte()), 16 to SimDevice.unhex(link.device.txId), 17 to byteArrayOf(1)), payload)

    class Flex(val fields: Map<Int, ByteArray>, val payload: ByteArray)

    fun parse(frame: ByteArray): Flex {
        val end = 1 + (frame[0].toInt() and 0xFF)
        require(end <= frame.size)
        val fields = sortedMapOf<Int, ByteArray>()
        var i = 1
        while (i < end) {
            val b = frame[i++].toInt() and 0xFF
            val len = when (b shr 6) { 0 -> 1; 1 -> 2; 2 -> 4; else -> frame[i++].toInt() and 0xFF }
            fields[b and 0x3F] = frame.copyOfRange(i, i + len)
            i += len
        }
        return Flex(fields, frame.copyOfRange(end, frame.size))
    }

    private fun header(fields: Map<Int, ByteArray>): ByteArray = ByteArrayOutputStream().apply {
        fields.toSortedMap().forEach { (key, value) ->
            when (value.size) {
                1 -> write(key)
                2 -> write(1 shl 6 or key)
                4 -> write(2 shl 6 or key)
                else -> { write(3 shl 6 or key); write(value.size) }
            }
            write(value)
        }
    }.toByteArray()

    fun frame(fields: Map<Int, ByteArray>, payload: ByteArray): ByteArray =
        header(fields).let { byteArrayOf(it.size.toByte()) + it + payload }

    private fun keys(key: ByteArray, fields: Map<Int, ByteArray>): Triple<ByteArray, ByteArray, ByteArray> {
        val counter = fields[28]?.fold(0L) { acc, b -> acc shl 8 or (b.toLong() and 0xFF) } ?: 0L
        val gcmKey = DeviceProtocol.cmac(key, "Mobile_KDF_Device_Mobile_GCM".toByteArray() + int(counter.toInt()))
        val aad = header(fields - 35)
        val counterKey = DeviceProtocol.cmac(key, "Mobile_KDF_Device_Mobile_GCM_COUNTER".toByteArray() + ByteArray(4))
        return Triple(gcmKey, DeviceProtocol.cmac(counterKey, aad).copyOf(12), aad)
    }

    private fun encrypt(key: ByteArray, fields: Map<Int, ByteArray>, plain: ByteArray): ByteArray {
        val (gcmKey, iv, aad) = keys(key, fields)
        val sealed = DeviceProtocol.gcm(Cipher.ENCRYPT_MODE, gcmKey, iv, aad, plain)
        return frame(fields + (35 to sealed.copyOfRange(plain.size, sealed.size)), sealed.copyOf(plain.size))
    }

    private fun decrypt(key: ByteArray, flex: Flex): ByteArray? {
        val (gcmKey, iv, aad) = keys(key, flex.fields)
        val tag = flex.fields[35] ?: return null
        return runCatching { DeviceProtocol.gcm(Cipher.DECRYPT_MODE, gcmKey, iv, aad, flex.payload + tag) }.getOrNull()
    }

    private fun operationOf(code: Int): Operation = Operation.OperationFactory().forCode(code)

    private fun opCode(operation: Operation): Int = operation.code

    private fun int(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
    private fun short(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
}
