// Stand-in for the cloud services the library calls: the provisioning proxy, halo data-publish (auth
// materials, time, uplink, sniffer), the profile service and the ring clients API. It is not any of the
// real services: one HTTPS MockWebServer on localhost whose dispatcher computes every reply from the
// request and from the devices in SimWorld. start() makes this JVM trust its certificate and points the
// library at it through the "sidewalk.endpoint" system property.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class CloudStandIn {
    /** One request as the server saw it. */
    class Recorded(val path: String, val headers: Headers, val body: String) {
        fun json(): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        override fun toString() = "$path $body"
    }

    private val server = MockWebServer()
    private val log = CopyOnWriteArrayList<Recorded>()
    private val failures = ConcurrentHashMap<String, Pair<Int, String?>>()
    private val random = SecureRandom()
    private val gson = Gson()

    /** Every request so far, in order. */
    val requests: List<Recorded> get() = log.toList()

    /** Base URL of the server, e.g. https://localhost:PORT/ (set by [start]). */
    lateinit var baseUrl: String
        private set

    fun start(): CloudStandIn {
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("localhost"), 0)
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        baseUrl = "https://localhost:${server.port}/"
        System.setProperty(ENDPOINT_PROPERTY, baseUrl)
        return this
    }

    fun shutdown() {
        System.clearProperty(ENDPOINT_PROPERTY)
        server.shutdown()
    }

    /** The next call to [path] answers [status], with an error body of [errorCode] when given. */
    fun failNext(path: String, status: Int, errorCode: String?) {
        // The failure is keyed by the normalised path and is used up by the next request to it,
        // before the token check, so a request without a token still gets this status.
        failures["/" + path.trimStart('/')] = status to errorCode
    }

    private class Fault(val status: Int, val code: String?, message: String) : Exception(message)

    private fun handle(request: RecordedRequest): MockResponse = synchronized(this) {
        val r = Recorded(request.requestUrl?.encodedPath ?: "/", request.headers, request.body.readUtf8())
        log += r
        failures.remove(r.path)?.let { (status, code) -> return error(status, code, "failNext") }
        try {
            token(r)
            route(r)
        } catch (f: Fault) {
            error(f.status, f.code, f.message.orEmpty())
        } catch (e: RuntimeException) {
            error(400, "CLOUD_CLIENT_ERROR", "bad request: $e")
        }
    }

    private fun route(r: Recorded): MockResponse = when (r.path) {
        "/auth/o2/tokeninfo" -> ok(mapOf("iss" to "cloud-stand-in", "user_id" to userId(r), "app_id" to "stand-in",
            "exp" to 3600, "iat" to System.currentTimeMillis() / 1000))
        "/user/profile" -> ok(mapOf("user_id" to userId(r), "name" to "Stand-in User", "email" to "${userId(r)}@localhost",
            "postal_code" to "00000"))
        "/clients_api/profile" -> ok(mapOf("profile" to mapOf("id" to ringId(r))))
        "$HALO/mobile/sync" -> sync(r)
        "$HALO/mobile/gateway/get-time" -> ok(mapOf("ringnetCommand" to time(r)))
        "$HALO/mobile/end-node/get-time" -> ok(mapOf("ringnetCommand" to time(r), "deviceId" to endNodeId(r)))
        "$HALO/mobile/end-node/uplink" -> ok(mapOf("messages" to emptyList<String>()))
        "/public/v1/GetBleCapability/" -> step(r, STEP_A)
        "/public/v1/StartBleRegistration/" -> step(r, STEP_B)
        "/public/v1/ChannelSetup/PerformKeyExchange/" -> step(r, STEP_C)
        "/public/v1/ChannelSetup/PerformHandshake/" ->
            if (inRegistration(r)) step(r, STEP_D) else handshakeConfirmed(r)
        "/public/v1/HaloCredentials/" -> step(r, STEP_E)
        "/public/v1/RegisterEdge/" -> if (r.json().has("mobileData")) keyExchange(r) else step(r, STEP_F)
        "/public/v1/ApplicationSetup/PerformKeyExchange/" -> step(r, STEP_G)
        "/public/v1/ApplicationSetup/PerformHandshake/" -> step(r, STEP_H)
        "/public/v1/ApplicationSetup/RegisterEdge/" ->
            if (mapKeys(r).any { issued[it]?.kind == KIND_KEY_EXCHANGE }) keyExchangeAnswered(r) else step(r, STEP_I)
        "/public/v1/halo/ChallengeRequest" -> challenge(r)
        "/public/v1/halo/ChallengeResponse" -> challengeAnswered(r)
        "/public/v1/Halo/UnregisterEdgeDeviceV2" -> unregister(r)
        "/public/v1/remoteProvisioning/AuthenticateRemoteDevice" -> authenticateRemote(r)
        else -> if (r.path.startsWith(SNIFFER)) sniffer(r) else throw Fault(404, null, "no such path ${r.path}")
    }

    // ---- replies -------------------------------------------------------------------------------

    private fun ok(body: Any, vararg headers: Pair<String, String>) = MockResponse().setResponseCode(200)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
        .apply { headers.forEach { (k, v) -> setHeader(k, v) } }

    private fun error(status: Int, code: String?, message: String): MockResponse {
        if (code == null) return MockResponse().setResponseCode(status).setBody(message)
        val body = mutableMapOf<String, Any>("error" to mapOf("code" to code, "message" to message))
        // A factory-reset error carries the reset command the library writes to the device.
        if (code == "DEVICE_FACTORY_RESET") body["haloCommands"] = listOf(newCommand(null, KIND_RESET, STEP_RESET))
        return ok(body).setResponseCode(status)
    }

    /** The bearer token of any of the header forms the clients send; none → 401. */
    private fun token(r: Recorded): String =
        listOf("Authorization", "x-amz-access-token", "x-rng-access-token").firstNotNullOfOrNull { r.headers[it] }
            ?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() } ?: throw Fault(401, null, "missing token")

    /**
     * The user id is a hash of whatever non-blank token was sent, so every token passes as its own
     * account; Login with Amazon accepts only tokens it issued.
     */
    private fun userId(r: Recorded) = "amzn1.account." + SimDevice.hex(sha(token(r))).take(12).lowercase()

    private fun ringId(r: Recorded) = sha(token(r)).take(4).fold(0) { a, b -> (a shl 8) or (b.toInt() and 0xFF) } and 0x7FFFFFFF

    private fun sha(s: String) = SimDevice.sha256(s.toByteArray())

    private fun device(body: JsonObject): SimDevice {
        val ref = body["endpointId"]?.asString ?: throw Fault(400, "CLOUD_CLIENT_ERROR", "endpointId missing")
        return SimWorld.byRef(ref) ?: throw Fault(404, "CLOUD_DEVICE_NOT_FOUND", "unknown endpoint $ref")
    }

    // ---- auth materials ------------------------------------------------------------------------

    private fun sync(r: Recorded): MockResponse {
        val body = r.json()
        val targeted = body["requestedDevOnly"]?.asBoolean == true
        val wanted = body["authMaterial"]?.asJsonArray?.map { it.asJsonObject } ?: emptyList()
        val entries = if (!targeted) SimWorld.devices.map { material(it, "am-" + it.smsn) }
        else wanted.mapNotNull { w -> SimWorld.byTxId(w["deviceRef"].asString)?.let { material(it, w["id"].asString) } }
        return ok(mapOf("deviceType" to (body["deviceType"]?.asString ?: "halo_gateway_app"),
            "deviceId" to body["deviceId"]?.asString, "authMaterial" to entries))
    }

    private fun material(d: SimDevice, id: String) = mapOf("id" to id, "deviceRef" to d.deviceRef, "category" to "pan",
        "value" to listOf(d.txId), "calculationSeed" to mapOf("type" to "counter", "value" to listOf(1)), "smsn" to d.smsn)

    // ---- halo time, sniffer --------------------------------------------------------------------

    /** The hex `ringnetCommand` answering a halo get-time request, built by [TimeService]. */
    private fun time(r: Recorded): String =
        SimDevice.hex(if (r.path.endsWith("gateway/get-time")) TimeService.gateway(r) else TimeService.endNode())

    /** The truncated SMSN of the device whose txId the Diplomat's deviceInfo names, as the library forms it. */
    private fun endNodeId(r: Recorded): String {
        val ids = r.json()["body"].asJsonArray.flatMap { b -> b.asJsonObject["data"].asJsonObject["deviceInfo"].asJsonArray }
            .map { it.asJsonObject["general"].asJsonObject["deviceId"].asString }
        val d = ids.firstNotNullOfOrNull { SimWorld.byTxId(it) ?: SimWorld.bySmsn(it) }
            ?: throw Fault(404, "CLOUD_DEVICE_NOT_FOUND", "no known device in $ids")
        val b = SimDevice.unhex(d.smsn.take(10))
        b[0] = ((b[0].toInt() and 0x1F) or 0xA0).toByte()
        return SimDevice.hex(b).lowercase()
    }

    /** Sniffer sessions by txId. */
    private val snifferSessions = HashMap<String, MutableSet<String>>()

    private fun sniffer(r: Recorded): MockResponse {
        val (txId, op) = r.path.removePrefix(SNIFFER).split('/').takeIf { it.size == 2 }
            ?: throw Fault(404, null, "no such path ${r.path}")
        val d = SimWorld.byTxId(txId) ?: throw Fault(404, "CLOUD_DEVICE_NOT_FOUND", "unknown txId $txId")
        val sessions = snifferSessions.getOrPut(d.txId) { mutableSetOf() }
        if (op == "start-pktlogs") {
            val id = SimDevice.hex(sha("${d.txId}/${sessions.size}/${r.headers["X-Auth-AppId"]}")).take(16).lowercase()
            sessions += id
            return ok(mapOf("sessionId" to id))
        }
        if (op !in listOf("pktlog", "results", "stop-pktlogs")) throw Fault(404, null, "no such path ${r.path}")
        val session = r.json()["sessionId"]?.asString
        if (session !in sessions) throw Fault(400, "CLOUD_CLIENT_ERROR", "unknown sniffer session $session")
        return ok(JsonObject())
    }

    // ---- halo commands -------------------------------------------------------------------------

    /** What the cloud knows of a command it issued: the device (null: any), its kind and its step. */
    private class Issued(val device: SimDevice?, val kind: Int, val step: Int)

    private val issued = ConcurrentHashMap<String, Issued>()

    /** `A5 | kind | step | random bytes (8; challenge 16, key exchange none) | extra`, upper-case hex. */
    private fun newCommand(d: SimDevice?, kind: Int, step: Int, extra: ByteArray = ByteArray(0), randomSize: Int = 8): String {
        val rnd = ByteArray(randomSize).also(random::nextBytes)
        val hex = SimDevice.hex(byteArrayOf(0xA5.toByte(), kind.toByte(), step.toByte()) + rnd + extra)
        issued[hex] = Issued(d, kind, step)
        return hex
    }

    private fun answerOf(d: SimDevice, command: String) = SimDevice.hex(d.answer(SimDevice.unhex(command)))

    /** A reply answers a command when it holds the device's answer (inside a session it comes wrapped in a flex frame). */
    private fun answers(d: SimDevice, command: String, reply: String?) = reply?.uppercase()?.contains(answerOf(d, command)) == true

    private fun commandMap(r: Recorded): Map<String, String> =
        r.json()["haloCommandMap"]?.asJsonObject?.entrySet()?.associate { (k, v) -> k.uppercase() to v.asString.uppercase() }
            ?: emptyMap()

    private fun mapKeys(r: Recorded) = commandMap(r).keys

    /** A registration step (not secure connect): it carries a registration session id or answers step C's command. */
    private fun inRegistration(r: Recorded) = registrations.values.any { it.sessionId == r.headers[SESSION_HEADER] } ||
        mapKeys(r).any { issued[it]?.step == STEP_C }

    private fun deviceError(message: String): Nothing = throw Fault(400, "CLOUD_DEVICE_ERROR", message)

    // ---- registration (the proxy's steps A..I, in the order the library calls them) ----------

    /** A registration in progress: the session id of step B and the commands whose replies come next. */
    private class Registration(var sessionId: String? = null, var pending: List<String> = emptyList())

    private val registrations = HashMap<String, Registration>()

    private fun step(r: Recorded, step: Int): MockResponse {
        val body = r.json()
        val d = device(body)
        val reg = if (step == STEP_A) Registration().also { registrations[d.deviceRef] = it }
        else registrations[d.deviceRef] ?: deviceError("no registration started for ${d.deviceRef}")
        if (step >= STEP_C && (reg.sessionId == null || r.headers[SESSION_HEADER] != reg.sessionId)) {
            throw Fault(400, "CLOUD_CLIENT_ERROR", "provisioning session id missing or unknown")
        }
        val expected = reg.pending
        when (step) {
            STEP_A, STEP_E -> Unit
            STEP_B -> {
                val replies = body["haloCommands"]?.asJsonArray?.map { it.asString }.orEmpty()
                if (replies.size != expected.size || expected.zip(replies).any { (c, a) -> !answers(d, c, a) }) {
                    deviceError("replies $replies do not answer the capability commands")
                }
            }
            else -> {
                val map = commandMap(r)
                if (map.keys != expected.toSet()) deviceError("haloCommandMap names other commands than step ${step - 1} issued")
                expected.firstOrNull { !answers(d, it, map[it]) }?.let { deviceError("wrong device reply to $it") }
            }
        }
        val kinds = STEP_KINDS.getValue(step)
        val commands = kinds.map { newCommand(d, it, step) }
        reg.pending = commands.filterIndexed { i, _ -> kinds[i] != KIND_SILENT }
        return when (step) {
            STEP_B -> {
                reg.sessionId = "sid-" + UUID.randomUUID()
                ok(mapOf("haloCommands" to commands, "smsn" to d.smsn), SESSION_HEADER to reg.sessionId!!)
            }
            STEP_I -> {
                registrations.remove(d.deviceRef)
                d.oobe = false
                ok(mapOf("applicationDeviceId" to "wd-" + SimDevice.hex(sha(d.deviceRef)).take(24).lowercase()))
            }
            else -> ok(if (commands.isEmpty()) JsonObject() else mapOf("haloCommands" to commands))
        }
    }

    // ---- secure connect key exchange (app.coverage.DeviceRegistrar) ----------------------------

    private fun challenge(r: Recorded) = device(r.json()).let { d ->
        ok(mapOf("haloCommands" to listOf(newCommand(d, KIND_ANSWER, STEP_CHALLENGE, randomSize = 16))))
    }

    private fun challengeAnswered(r: Recorded): MockResponse {
        val d = device(r.json())
        val map = commandMap(r)
        val (c, a) = map.entries.singleOrNull()?.toPair() ?: deviceError("one challenge answer expected")
        val known = issued[c]
        if (known?.device !== d || known.step != STEP_CHALLENGE) deviceError("challenge $c was not issued to ${d.deviceRef}")
        if (!answers(d, c, a)) deviceError("wrong answer to challenge $c")
        return ok(mapOf("haloCommands" to listOf(newCommand(d, KIND_ANSWER, STEP_CHALLENGE_ACCEPTED))))
    }

    /** The phone's key travels to the device inside the command: `A5 04 22 | mobilePublicKey(65) | mobileNonce(12)`. */
    private fun keyExchange(r: Recorded): MockResponse {
        val body = r.json()
        val d = device(body)
        val m = body["mobileData"].asJsonObject
        val nonce = SimDevice.unhex(m["mobileNonce"].asString)
        val puk = SimDevice.unhex(m["mobilePublicKey"].asString)
        if (nonce.size != 12 || puk.size != 65 || puk[0] != 4.toByte()) throw Fault(400, "CLOUD_CLIENT_ERROR", "bad mobileData")
        return ok(mapOf("haloCommands" to listOf(newCommand(d, KIND_KEY_EXCHANGE, STEP_KEY_EXCHANGE, puk + nonce, randomSize = 0))))
    }

    /** The device's key-exchange answer: its uncompressed P-256 point, then its 12-byte nonce. */
    private fun keyExchangeAnswered(r: Recorded): MockResponse {
        val d = device(r.json())
        val (c, a) = commandMap(r).entries.single().toPair()
        if (issued[c]?.device !== d) deviceError("key exchange $c was not issued to ${d.deviceRef}")
        if (a.length < 2 * 77) deviceError("key exchange answer is shorter than a public key and nonce")
        return ok(JsonObject())
    }

    /** The phone's and device's proofs of the session key; the cloud only takes note of them. */
    private fun handshakeConfirmed(r: Recorded): MockResponse {
        device(r.json())
        if (commandMap(r).isEmpty()) throw Fault(400, "CLOUD_CLIENT_ERROR", "haloCommandMap missing")
        return ok(JsonObject())
    }

    // ---- deregistration, remote certificates ---------------------------------------------------

    private fun unregister(r: Recorded): MockResponse {
        val body = r.json()
        val d = device(body)
        val withCommand = body["isCommandRequired"]?.asBoolean == true
        return ok(if (withCommand) mapOf("haloCommands" to listOf(newCommand(d, KIND_RESET, STEP_RESET))) else JsonObject())
    }

    /**
     * The returned certificates and signature are base64 SHA-256 hashes of the request fields, not
     * certificates or signatures that verify, so a client that checks them would reject them.
     */
    private fun authenticateRemote(r: Recorded): MockResponse {
        val body = r.json()
        val endpoint = body["endpointId"]?.asString
        val device = body["deviceDetails"]?.asJsonObject
        val ed = device?.get("ed25519Puk")?.asString
        val p256 = device?.get("p256r1Puk")?.asString
        val tx = device?.get("transactionID")?.asString
        if (endpoint == null || ed == null || p256 == null || tx == null) {
            throw Fault(400, "CLOUD_CLIENT_ERROR", "endpointId and deviceDetails required")
        }
        val b64 = Base64.getEncoder()
        val edCert = b64.encodeToString(sha("ed25519|$ed|$endpoint"))
        val pCert = b64.encodeToString(sha("p256r1|$p256|$endpoint"))
        return ok(mapOf("ed25519Cert" to edCert, "p256r1Cert" to pCert,
            "signature" to b64.encodeToString(sha("$edCert|$pCert|$tx")), "transactionID" to tx,
            "requestHash" to SimDevice.hex(SimDevice.sha256(r.body.toByteArray()))))
    }

    companion object {
        const val ENDPOINT_PROPERTY = "sidewalk.endpoint"
        const val SESSION_HEADER = "X-Amz-Halo-Provisioning-Session-Id"
        private const val STORE_PASSWORD = "stand-in"
        private const val HALO = "/api/v1/halo/datapublish"
        private const val SNIFFER = "/api/v1/halo/sniffer/device/"

        /** One root and one localhost certificate per JVM, so clients built earlier keep trusting later servers. */
        private val root by lazy { HeldCertificate.Builder().certificateAuthority(0).commonName("cloud stand-in root").build() }
        private val serverCertificates by lazy {
            val leaf = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").signedBy(root).build()
            HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build()
        }

        /**
         * The library's clients use the platform default trust (TrustManagerFactory.init(null); under
         * Robolectric Conscrypt's, else SunJSSE's), which reads javax.net.ssl.trustStore whenever a
         * client is built: a PKCS12 store holding only the root.
         */
        private val trustStore by lazy {
            val store = KeyStore.getInstance("PKCS12", "SUN").apply {
                load(null, null)
                setCertificateEntry("cloud-stand-in", root.certificate)
            }
            File.createTempFile("cloud-stand-in", ".p12").apply {
                deleteOnExit()
                outputStream().use { store.store(it, STORE_PASSWORD.toCharArray()) }
            }
        }

        /** Command kinds, shared with the BLE device stand-in. */
        const val KIND_SILENT = 0
        const val KIND_ANSWER = 1
        const val KIND_RESET = 2
        /** Secure connect: `A5 04 22 | mobilePublicKey(65) | mobileNonce(12)`; the device answers devPuk(65) || devNonce(12). */
        const val KIND_KEY_EXCHANGE = 4

        const val STEP_A = 1; const val STEP_B = 2; const val STEP_C = 3; const val STEP_D = 4; const val STEP_E = 5
        const val STEP_F = 6; const val STEP_G = 7; const val STEP_H = 8; const val STEP_I = 9
        const val STEP_CHALLENGE = 0x20; const val STEP_CHALLENGE_ACCEPTED = 0x21; const val STEP_KEY_EXCHANGE = 0x22
        const val STEP_RESET = 0x30

        /** Kinds of the commands each registration step issues: silent ones get no device reply in the next step. */
        private val STEP_KINDS = mapOf(
            STEP_A to listOf(1, 1), STEP_B to listOf(0, 1, 1), STEP_C to listOf(1), STEP_D to emptyList(),
            STEP_E to listOf(1, 1, 1, 1), STEP_F to listOf(0, 1, 1), STEP_G to listOf(1), STEP_H to listOf(1),
            STEP_I to emptyList(),
        )
    }
}
