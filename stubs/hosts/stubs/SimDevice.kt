// Part of the stand-ins for the hosts this library talks to (see README): the state of one simulated
// Sidewalk end device, shared by the BLE device stand-in (what it advertises and answers) and the cloud
// stand-in (what the cloud knows of it). Nothing here is the library's code.
package stubs

import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SimDevice(
    val name: String,
    /** The device's SMSN, 10 hex digits whose first is a or b, so the truncated SMSN equals it. */
    val smsn: String,
    oobe: Boolean,
) {
    /** The endpoint id (auth material deviceRef) the cloud knows the device by. */
    val deviceRef: String = "ep-$smsn"
    /** Counter-based transmit id the device advertises (frame indicator 1), upper-case hex. */
    val txId: String = hex(sha256(smsn.toByteArray()).copyOf(4))
    /** Bluetooth address derived from the SMSN. */
    val address: String = sha256(("addr" + smsn).toByteArray()).copyOf(6)
        .joinToString(":") { "%02X".format(it) }
    /** Secret shared by the device and the cloud; the device answers halo commands with it. */
    val secret: ByteArray = sha256(("secret" + smsn).toByteArray())

    @Volatile var oobe: Boolean = oobe
    /** Set when the device asks for a time sync in its beacon (device mode 3). */
    @Volatile var wantsTimeSync: Boolean = false

    /** Halo commands the device received, as upper-case hex, in order. */
    val haloCommands = CopyOnWriteArrayList<String>()
    /** Application messages the device received: (ASL operation, payload). */
    val receivedMessages = CopyOnWriteArrayList<Pair<Int, ByteArray>>()
    /** Metric frames the device holds until the app asks for them. */
    val metrics = CopyOnWriteArrayList<ByteArray>()

    /** The device's answer to a halo command: HMAC-SHA256 over the command with its secret, first 16 bytes. */
    fun answer(command: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(command) }.copyOf(16)

    companion object {
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun hex(b: ByteArray): String = b.joinToString("") { "%02X".format(it) }
        fun unhex(s: String): ByteArray = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}

/** Every simulated device, seen by both stand-ins. */
object SimWorld {
    val devices = CopyOnWriteArrayList<SimDevice>()

    fun bySmsn(smsn: String) = devices.firstOrNull { it.smsn.equals(smsn, true) }
    fun byRef(ref: String) = devices.firstOrNull { it.deviceRef.equals(ref, true) }
    fun byTxId(txId: String) = devices.firstOrNull { it.txId.equals(txId, true) }
    fun reset() = devices.clear()
}
