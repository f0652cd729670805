/*
 * Keeps the phone's side of a secure connect across several suspend calls that must run in order
 * on one instance. requestKeyMaterial stores the SMSN and returns a challenge with the device's
 * answer, and applyKeyMaterial records that pair. register returns the session key and stores the
 * device nonce, which confirmRegistration then encrypts. deriveMasterKey binds the registration
 * key to the recorded pair. Every proxy call goes through requestProxy, which fetches a token and
 * builds auth headers, and every device round trip goes through exchange over the shared BLE
 * connection and chunk splitter.
 */
package app.coverage

import android.content.Context
import app.chunk.ChunkSplitter
import app.constants.ByteFormatter
import app.constants.fetchAuthToken
import app.constants.toAccessoryError
import app.constants.toRequestError
import app.crypto.SecureRandomHolder
import app.scan.RawBeacon
import app.secure.SidewalkIdentityStore
import app.sort.FlexCodec
import app.transport.AslCodec
import ble.SidewalkBleConnection
import cloud.ProxyService
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.api.register.MobileData
import com.amazon.sidewalk.internal.api.register.RegisterRequest
import com.amazon.sidewalk.internal.api.register.RegisterResponse
import crypto.AesGcmCipher
import crypto.cmac
import crypto.deriveSessionKey
import errors2.AccessoryError
import errors2.RequestingError
import errors2.SecureCommunicationError
import errors2.ServerError
import fetch.SidewalkRegistrar
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import retrofit2.Response

/**
 * Runs the key exchange of a secure connect: the proxy relays halo commands that are written to the
 * device over BLE, the device's answers go back to the proxy, and both the phone and the device
 * derive the key the session encrypts with from an ECDH (P-256) exchange.
 *
 * Failures are reported as the numbered [SecureCommunicationError] step that failed: 8 key
 * generation, 9 and 10 the write and read of a relayed command, 11 a proxy request, 12 and 13 the
 * write and read of the challenge acceptance, 14 key derivation, 17 and 18 the write and read of the
 * key confirmation.
 */
@Suppress("UNUSED_PARAMETER")
internal class DeviceRegistrar(
    private val context: Context,
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: ProxyService,
    private val bleConnection: SidewalkBleConnection,
    private val chunkSplitter: ChunkSplitter,
    keyManager: SidewalkIdentityStore,
    private val logger: SidewalkLogging,
    flexCodec: FlexCodec,
    aslCodec: AslCodec,
    private val sidewalkRegistrar: SidewalkRegistrar,
    private val deregisterStrategy: DeregisterStrategy,
) {
    /**
     * The phone's key pair and nonce, made once per registrar, so one connect uses one of each.
     */
    private val keyPair: KeyPair by lazy {
        // secp256r1 is P-256, so each coordinate fits the 32 bytes that COORDINATE_SIZE allots.
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }
    /**
     * The same nonce is sent to the proxy in register and must come back from the device in
     * confirmRegistration.
     */
    private val mobileNonce: ByteArray by lazy { ByteArray(NONCE_SIZE).also { SecureRandomHolder.random.nextBytes(it) } }

    /**
     * Set by requestKeyMaterial; the device's SMSN, used when the proxy asks for a reset.
     */
    private var smsn = ""

    /**
     * Set by applyKeyMaterial: the challenge and the device's answer that the proxy accepted.
     */
    private var keyMaterial = ByteArray(0)

    /**
     * Set by register: the nonce the device sent with its public key.
     */
    private var deviceNonce = ByteArray(0)

    /**
     * Asks the proxy for a challenge for the device, writes it and returns the challenge and the
     * device's answer.
     */
    suspend fun requestKeyMaterial(endpointId: String, truncatedSmsn: String): Pair<ByteArray, ByteArray> {
        // It is stored before the first proxy call, so a failing reply to this very request can
        // already trigger the device reset in requestProxy.
        smsn = truncatedSmsn
        val commands = requestProxy(endpointId, truncatedSmsn) { headers ->
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId)
            ringFFSProxyService.challengeRequest(requestHeaders, requestBody)
        }
        // Only the first halo command is used, and requestProxy has already ensured there is at
        // least one.
        val challenge = commands[0]
        val answer = exchange(challenge, SecureCommunicationError::SecureCommunicationStep9Error, SecureCommunicationError::SecureCommunicationStep10Error)
        // The challenge is returned as the bytes its hex command encodes, and the device's answer
        // is already raw bytes.
        return challenge.hexToBytes() to answer
    }

    /**
     * Hands the device's answer to the challenge to the proxy and writes the proxy's acceptance to
     * the device. The pair is kept for [deriveMasterKey].
     */
    suspend fun applyKeyMaterial(endpointId: String, challenge: ByteArray, answer: ByteArray) {
        // The smsn stored by requestKeyMaterial serves as the session id here, so this call must
        // follow that one on the same instance.
        val commands = requestProxy(endpointId, smsn) { headers ->
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = mapOf(challenge.toHex() to answer.toHex()))
            ringFFSProxyService.challengeResponse(requestHeaders, requestBody)
        }
        exchange(commands[0], SecureCommunicationError::SecureCommunicationStep12Error, SecureCommunicationError::SecureCommunicationStep13Error)
        // The challenge comes first and the answer second. This is the second argument to cmac in
        // deriveMasterKey.
        keyMaterial = challenge + answer
    }

    /**
     * Registers the phone's public key and nonce with the device through the proxy and returns
     * the session key both sides derive from the exchange.
     */
    suspend fun register(txId: String, endpointId: String, dataFormat: DataFormat, beacon: RawBeacon): ByteArray {
        logger.log(SidewalkLogLevel.DEBUG, "Register with device, txId=$txId, deviceMode=${beacon.deviceMode}")
        // The lazy key pair is first generated on this access, so a generation failure is also
        // reported here as step 8.
        val mobilePuk = try {
            (keyPair.public as ECPublicKey).toUncompressedPoint()
        } catch (e: Throwable) {
            throw SecureCommunicationError.SecureCommunicationStep8Error { e }
        }
        val mobileData = MobileData(mobileNonce.toHex(), mobilePuk.toHex())
        // txId is the session id for this proxy call and for the follow-up below.
        val commands = requestProxy(endpointId, txId) { headers ->
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, dataFormat = dataFormat, mobileData = mobileData)
            ringFFSProxyService.registerEdge(requestHeaders, requestBody)
        }
        val command = commands[0]
        val answer = exchange(command, SecureCommunicationError::SecureCommunicationStep9Error, SecureCommunicationError::SecureCommunicationStep10Error)
        // The proxy records the device's answer before any key is derived from it.
        requestProxy(endpointId, txId, commandsRequired = false) { headers ->
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = mapOf(command to answer.toHex()), dataFormat = dataFormat)
            ringFFSProxyService.registerApplicationEdge(requestHeaders, requestBody)
        }
        return try {
            // The answer starts with the device's uncompressed public key, then its nonce.
            val devicePuk = answer.copyOfRange(0, POINT_SIZE)
            // For a 77-byte answer, bytes 0..64 are the point (0x04, X, Y) and bytes 65..76 are
            // the nonce. A shorter answer makes copyOfRange throw, which is reported as step 14.
            deviceNonce = answer.copyOfRange(POINT_SIZE, POINT_SIZE + NONCE_SIZE)
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(keyPair.private)
            // The device point is rebuilt with the phone key's curve parameters, so both keys are
            // on P-256 for the agreement.
            agreement.doPhase(devicePuk.toPublicKey(keyPair.public as ECPublicKey), true)
            // The shared secret alone is not the key. Both public points and both nonces also go
            // into deriveSessionKey, phone before device.
            deriveSessionKey(mobilePuk, devicePuk, mobileNonce, deviceNonce, agreement.generateSecret())
        } catch (e: Throwable) {
            throw SecureCommunicationError.SecureCommunicationStep14Error { e }
        }
    }

    /**
     * Proves to the device that the phone holds the registration key, checks the device's proof in
     * return and reports the finished handshake to the proxy.
     */
    suspend fun confirmRegistration(endpointId: String, registration: ByteArray, txId: String, beacon: RawBeacon) {
        logger.log(SidewalkLogLevel.DEBUG, "Confirm registration, txId=$txId, deviceMode=${beacon.deviceMode}")
        // txId, read as hex, is the additional authenticated data in both directions, so a proof
        // bound to another transaction fails to decrypt.
        val aad = txId.hexToBytes()
        val proof = try {
            // A fresh 12-byte IV is made for each proof and travels in front of the ciphertext.
            val iv = ByteArray(IV_SIZE).also { SecureRandomHolder.random.nextBytes(it) }
            // The plaintext is the device nonce stored by register, encrypted under the
            // registration key.
            val (cipherText, authTag) = AesGcmCipher().encrypt(registration, iv, aad, deviceNonce)
            // The proof is laid out as IV, then ciphertext, then authentication tag.
            iv + cipherText + authTag
        } catch (e: Throwable) {
            throw SecureCommunicationError.SecureCommunicationStep14Error { e }
        }
        try {
            bleConnection.sendBytes(chunkSplitter, proof, Int.MIN_VALUE)
        } catch (e: Throwable) {
            throw SecureCommunicationError.SecureCommunicationStep17Error { e.toAccessoryError() }
        }
        val answer = try {
            val reply = bleConnection.bleManager.readAccessoryStream(chunkSplitter)
            val cipher = AesGcmCipher()
            // Tag length in bytes, e.g. 128 bits gives 16. The reply is split into the IV (first
            // 12 bytes), the ciphertext and the tag (last tagSize bytes).
            val tagSize = cipher.tagLengthBits / 8
            // The device answers with the phone's nonce, sealed the same way.
            val nonce = cipher.decrypt(
                registration,
                reply.copyOfRange(0, IV_SIZE),
                aad,
                reply.copyOfRange(IV_SIZE, reply.size - tagSize),
                reply.copyOfRange(reply.size - tagSize, reply.size)
            )
            // A reply that decrypts but holds any other nonce is rejected, and that exception is
            // reported as step 18 just like a read failure.
            if (!nonce.contentEquals(mobileNonce)) {
                throw IllegalStateException("Device proof does not match")
            }
            // The proxy receives the whole encrypted reply, not the decrypted nonce.
            reply
        } catch (e: Throwable) {
            throw SecureCommunicationError.SecureCommunicationStep18Error { e.toAccessoryError() }
        }
        // The proof and the reply go to the proxy as one hex pair, and the proxy's reply need not
        // contain commands.
        requestProxy(endpointId, txId, commandsRequired = false) { headers ->
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = mapOf(proof.toHex() to answer.toHex()))
            ringFFSProxyService.performChannelHandshake(requestHeaders, requestBody)
        }
    }

    /**
     * The session's master key: the registration key bound to the accepted challenge, or to none
     * when no challenge was made.
     */
    fun deriveMasterKey(registration: ByteArray): ByteArray = try {
        // It reads keyMaterial as set by the latest applyKeyMaterial on this instance, and any
        // cmac failure is reported as step 14.
        cmac(registration, keyMaterial)
    } catch (e: Throwable) {
        throw SecureCommunicationError.SecureCommunicationStep14Error { e }
    }

    /**
     * Writes a halo command to the device and reads its answer; a failed write or read ends in the
     * given step's error.
     */
    private suspend fun exchange(
        command: String,
        writeStep: (() -> AccessoryError) -> Throwable,
        readStep: (() -> AccessoryError) -> Throwable,
    ): ByteArray {
        try {
            // A write failure is wrapped as an AccessoryError and handed to writeStep, so each
            // caller chooses its step numbers. requestKeyMaterial and register use 9 and 10, and
            // applyKeyMaterial uses 12 and 13.
            bleConnection.sendString(chunkSplitter, command)
        } catch (e: Throwable) {
            throw writeStep { e.toAccessoryError() }
        }
        return try {
            // The reply is read through the same chunk splitter that the command was written with.
            bleConnection.bleManager.readAccessoryStream(chunkSplitter)
        } catch (e: Throwable) {
            throw readStep { e.toAccessoryError() }
        }
    }

    /**
     * Sends one proxy request and returns its halo commands. Commands in an error reply reset the
     * device when its SMSN is known; the reset ends in a [SidewalkError] that is thrown as is.
     */
    private suspend fun requestProxy(
        endpointId: String,
        sessionId: String,
        commandsRequired: Boolean = true,
        send: suspend (Map<String, String>) -> Response<RegisterResponse>
    ): List<String> = try {
        // A fresh token is fetched for every proxy request, so an auth error or timeout also ends
        // as step 11.
        val headers = ProxyService.buildAuthHeaders(fetchAuthToken(authProvider), context, sessionId)
        // The lambda receives the commands of an error reply. While smsn is still empty, no reset
        // is tried.
        val (_, body) = ProxyService.handleResponse(send(headers)) { commands ->
            if (smsn.isNotEmpty()) {
                // Only the first command is used, and the reset runs over the same BLE connection
                // with the strategy's timeout.
                sidewalkRegistrar.resetDeviceAfterFailure(
                    commands.first(),
                    deregisterStrategy.resetTimeoutMillis(),
                    bleConnection,
                    chunkSplitter,
                    endpointId,
                    smsn
                )
            }
        }
        val commands = body.haloCommands.orEmpty()
        // Only the follow-up posts in register and confirmRegistration pass false, and those
        // accept a reply without commands.
        if (commandsRequired && commands.isEmpty()) {
            throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
        }
        commands
    } catch (e: SidewalkError) {
        throw e
    } catch (e: Throwable) {
        throw SecureCommunicationError.SecureCommunicationStep11Error { e.toRequestError() }
    }

    private fun ByteArray.toHex() = joinToString("", transform = ByteFormatter)

    /**
     * Two hex characters make one byte, e.g. "0aff" gives 0x0A and 0xFF.
     */
    private fun String.hexToBytes() = chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()

    /**
     * 0x04, then X and Y, each as 32 big-endian bytes.
     */
    private fun ECPublicKey.toUncompressedPoint() =
        byteArrayOf(4) + w.affineX.toFixedBytes() + w.affineY.toFixedBytes()

    /**
     * BigInteger.toByteArray is signed. A coordinate with its top bit set gives 33 bytes with a
     * leading 0x00, which takeLast drops, and a small coordinate gives fewer than 32 bytes, which
     * are left-padded with zeros.
     */
    private fun BigInteger.toFixedBytes(): ByteArray =
        toByteArray().takeLast(COORDINATE_SIZE).toByteArray().let { ByteArray(COORDINATE_SIZE - it.size) + it }

    /**
     * Byte 0, the 0x04 prefix, is skipped. X is read from bytes 1..32 and Y from bytes 33..64,
     * both as unsigned values.
     */
    private fun ByteArray.toPublicKey(curve: ECPublicKey) = KeyFactory.getInstance("EC").generatePublic(
        ECPublicKeySpec(
            ECPoint(
                BigInteger(1, copyOfRange(1, 1 + COORDINATE_SIZE)),
                BigInteger(1, copyOfRange(1 + COORDINATE_SIZE, POINT_SIZE))
            ),
            curve.params
        )
    )

    private companion object {
        const val NONCE_SIZE = 12
        const val IV_SIZE = 12
        const val COORDINATE_SIZE = 32
        // 1 + 2 * 32 = 65 bytes, the length of an uncompressed point.
        const val POINT_SIZE = 1 + 2 * COORDINATE_SIZE
    }
}
