/*
 * Derives 16-byte AES-CMAC keys. deriveSessionKey chains two CMACs, whose first output keys the
 * second, over slices of both nonces, both ECDH public keys and the shared secret.
 * deriveCounterKey and deriveGcmKey each CMAC a UTF-8 label plus a suffix under a master key. All
 * of them go through cmac.
 */
package crypto

import encoding.encodeToBytes
import kotlin.text.Charsets
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KeyParameter

internal fun deriveSessionKey(
    mobileEcdhPuk: ByteArray,
    deviceEcdhPuk: ByteArray,
    mobileNonce: ByteArray,
    deviceNonce: ByteArray,
    sharedSecret: ByteArray,
): ByteArray {
    // Step 1: Derive intermediate keys
    val ecdhSalt =
        mobileEcdhPuk +
            sharedSecret.copyOfRange(16, 32) +
            deviceEcdhPuk

    // Four nonce bytes, eight secret bytes and four nonce bytes make a 16-byte AES-128 key.
    // sharedSecret needs at least 32 bytes and each nonce at least 12, or copyOfRange throws.
    val firstDeviceKey =
        deviceNonce.copyOfRange(0, 4) +
            sharedSecret.copyOfRange(8, 16) +
            mobileNonce.copyOfRange(4, 8)

    // Step 2: Input for the second CMAC step
    val oskdInput =
        mobileNonce.copyOfRange(0, 4) +
            mobileNonce.copyOfRange(8, 12) +
            sharedSecret.copyOfRange(0, 8) +
            deviceNonce.copyOfRange(4, 12)

    // Now apply CMAC for first step using ecdhSalt
    val firstStepOutput = cmac(firstDeviceKey, ecdhSalt)

    // Apply CMAC for second step using output from first step
    return cmac(firstStepOutput, oskdInput)
}

internal fun deriveCounterKey(masterKey: ByteArray): ByteArray {
    val reserved = ByteArray(4)

    val stringBytes = "Mobile_KDF_Device_Mobile_GCM_COUNTER".toByteArray(Charsets.UTF_8)

    val data = stringBytes.plus(reserved)
    return cmac(masterKey, data)
}

internal fun deriveGcmKey(masterKey: ByteArray, counter: Long): ByteArray {
    // toInt keeps only the low 32 bits, so a counter of 4294967297 is encoded as 1.
    val counterValue = encodeToBytes(counter.toInt())
    val stringBytes = "Mobile_KDF_Device_Mobile_GCM".toByteArray(Charsets.UTF_8)

    val data = stringBytes.plus(counterValue)
    return cmac(masterKey, data)
}

internal fun cmac(
    key: ByteArray,
    salt: ByteArray,
): ByteArray {
    val mac = CMac(AESEngine())
    mac.init(KeyParameter(key))
    mac.update(salt, 0, salt.size)
    // macSize is the AES block size, 16 bytes, for any key length.
    val out = ByteArray(mac.macSize)
    mac.doFinal(out, 0)

    return out
}
