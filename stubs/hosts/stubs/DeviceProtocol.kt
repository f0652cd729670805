// Part of the BLE device stand-in (see README): what a simulated device answers. Before a session it
// answers the raw device-information and features requests, halo commands relayed from the cloud
// (kind 0 silent, 1 answered, 2 factory reset, 4 key exchange) and the key confirmation; it derives the
// session key from an ECDH P-256 exchange with AES-CMAC, as the phone does. Nothing here is the library's code.
package stubs

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KeyParameter

object DeviceProtocol {
    private val random = SecureRandom()
    /** Master keys each device keeps after a confirmed key exchange, by SMSN. */
    val masterKeys = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    /** Handles frames once a session runs (flex frames); set by the session part. */
    @Volatile var sessionHandler: (DeviceLink, ByteArray) -> Boolean = { _, _ -> false }

    fun install() {
        BleDeviceStandIn.frameHandler = ::onFrame
    }

    /** The key the device uses on this link: the session key, or the master key it keeps. */
    fun key(link: DeviceLink): ByteArray? = link.state["key"] as ByteArray? ?: masterKeys[link.device.smsn]

    private fun onFrame(link: DeviceLink, frame: ByteArray) {
        val device = link.device
        when {
            frame.contentEquals(byteArrayOf(0x08, 0x14)) -> link.notifyRaw(byteArrayOf(0, 0, 0, 0, 3, 3, 0x08, 0x14, 1))
            frame.contentEquals(byteArrayOf(0x08, 0x1C)) -> link.notifyRaw(byteArrayOf(0, 0, 0, 0, 3, 3, 0x08, 0x1C, 0))
            // The proof comes first: its random IV may start with the halo marker.
            link.state["confirm"] == true -> confirm(link, frame)
            frame.size >= 3 && frame[0] == 0xA5.toByte() -> halo(link, frame)
            sessionHandler(link, frame) -> Unit
            else -> device.haloCommands.add("?" + SimDevice.hex(frame))
        }
    }

    private fun halo(link: DeviceLink, command: ByteArray) {
        val device = link.device
        device.haloCommands.add(SimDevice.hex(command))
        when (command[1].toInt()) {
            0 -> Unit
            1 -> {
                if (command[2].toInt() == 0x20) link.state["challenge"] = command to device.answer(command)
                reply(link, device.answer(command))
            }
            2 -> {
                reply(link, device.answer(command))
                masterKeys.remove(device.smsn)
                device.oobe = true
                BleDeviceStandIn.main.post { BleDeviceStandIn.advertise(device) }
            }
            4 -> keyExchange(link, command.copyOfRange(3, command.size))
        }
    }

    /** Answers in a session come wrapped as a flex frame by the session part; before it, raw. */
    @Volatile var wrapAnswer: (DeviceLink, ByteArray) -> ByteArray = { _, b -> b }

    private fun reply(link: DeviceLink, bytes: ByteArray) =
        link.send(if (link.state["session"] == true) wrapAnswer(link, bytes) else bytes)

    /** An out-of-box device takes a key exchange at once; a registered one only after a challenge on this link. */
    private fun keyExchange(link: DeviceLink, data: ByteArray) {
        if (!link.device.oobe && !link.state.containsKey("challenge")) return
        val mobPuk = data.copyOfRange(0, 65)
        val mobNonce = data.copyOfRange(65, 77)
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val params = (pair.public as ECPublicKey).params
        val phoneKey = KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(ECPoint(BigInteger(1, mobPuk.copyOfRange(1, 33)), BigInteger(1, mobPuk.copyOfRange(33, 65))), params),
        )
        val ss = KeyAgreement.getInstance("ECDH").run { init(pair.private); doPhase(phoneKey, true); generateSecret() }
        val w = (pair.public as ECPublicKey).w
        val devPuk = byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
        val devNonce = ByteArray(12).also(random::nextBytes)
        val k1 = devNonce.copyOfRange(0, 4) + ss.copyOfRange(8, 16) + mobNonce.copyOfRange(4, 8)
        val t = cmac(k1, mobPuk + ss.copyOfRange(16, 32) + devPuk)
        val sk = cmac(t, mobNonce.copyOfRange(0, 4) + mobNonce.copyOfRange(8, 12) + ss.copyOfRange(0, 8) + devNonce.copyOfRange(4, 12))
        link.state["key"] = sk
        link.state["nonces"] = mobNonce to devNonce
        link.state["confirm"] = true // before the reply, which the phone's proof may follow at once
        reply(link, devPuk + devNonce)
    }

    private fun confirm(link: DeviceLink, p: ByteArray) {
        link.state.remove("confirm")
        val sk = link.state["key"] as ByteArray
        val (mobNonce, devNonce) = link.state["nonces"] as Pair<*, *>; mobNonce as ByteArray; devNonce as ByteArray
        val aad = SimDevice.unhex(link.device.txId)
        val plain = runCatching { gcm(Cipher.DECRYPT_MODE, sk, p.copyOfRange(0, 12), aad, p.copyOfRange(12, p.size)) }.getOrNull()
        if (plain == null || !plain.contentEquals(devNonce)) return
        // Without a challenge (an out-of-box device) the master key is bound to none.
        val (c, a) = link.state["challenge"] as Pair<*, *>? ?: (ByteArray(0) to ByteArray(0)); c as ByteArray; a as ByteArray
        val mk = cmac(sk, c + a)
        masterKeys[link.device.smsn] = mk
        link.state["key"] = mk
        val iv = ByteArray(12).also(random::nextBytes)
        link.state["session"] = true
        link.send(iv + gcm(Cipher.ENCRYPT_MODE, sk, iv, aad, mobNonce))
    }

    fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(32, iv))
            updateAAD(aad)
            doFinal(data)
        }

    fun cmac(key: ByteArray, data: ByteArray): ByteArray = CMac(AESEngine.newInstance()).run {
        init(KeyParameter(key))
        update(data, 0, data.size)
        ByteArray(16).also { doFinal(it, 0) }
    }

    private fun fixed(v: BigInteger): ByteArray = v.toByteArray().let {
        when {
            it.size == 32 -> it
            it.size > 32 -> it.copyOfRange(it.size - 32, it.size)
            else -> ByteArray(32 - it.size) + it
        }
    }
}
