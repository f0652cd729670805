/*
 * Registers a Sidewalk endpoint by alternating cloud requests and BLE exchanges: each public
 * suspend method fetches a fresh auth token, asks the proxy service for halo commands, writes them
 * to the device and reads the device's replies back as strings. A cloud failure is wrapped with
 * toRequestError and a BLE failure with toAccessoryError, each inside a numbered
 * RegisterFlowError, so the thrown type shows which step failed. registerMobile reads a
 * provisioning session id from a response header; the later methods take a provisioningSessionId
 * and pass it to buildAuthHeaders, while the first two pass null there. All writes and reads share
 * one connection and chunk splitter, so a reply is paired with its command only by the order they
 * are issued.
 */
package fetch

import android.content.Context
import app.chunk.ChunkSplitter
import app.constants.ByteFormatter
import app.constants.Quadruple
import app.constants.fetchAuthToken
import app.constants.toAccessoryError
import app.constants.toRequestError
import ble.SidewalkBleConnection
import cloud.ProxyService
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.api.register.MobileData
import com.amazon.sidewalk.internal.api.register.RegisterRequest
import com.amazon.sidewalk.internal.api.register.RegisterResponse
import errors2.RegisterFlowError
import errors2.RequestingError
import errors2.ServerError
import okhttp3.Headers
import retrofit2.Response

/**
 * bleRead is injected rather than called on the connection, so every read in this class goes
 * through it with the same connection and splitter; dataFormat is sent only by
 * provisionInitialRequest and registerMobile.
 */
class SidewalkProvisioner(
    private val context: Context,
    private val bleConnection: SidewalkBleConnection,
    private val chunkSplitter: ChunkSplitter,
    private val ringFFSProxyService: ProxyService,
    private val authProvider: SidewalkAuthProvider,
    private val dataFormat: DataFormat,
    private val logger: SidewalkLogging,
    private val bleRead: suspend (SidewalkBleConnection, ChunkSplitter) -> ByteArray
) {

    /**
     * Fetches the BLE capability halo commands from the cloud, writes them
     * over BLE and returns the two responses read back from the device.
     */

    suspend fun provisionInitialRequest(endpointId: String, mobileGateway: Boolean): List<String> {
        // Token fetch, header build, request, unwrapping and the count check all sit in one try,
        // so a failure in any of them, including the InvalidResponseError thrown below, surfaces
        // as RegisterStep6Error.
        val haloCommands: List<String> = try {
            // The token is fetched again on every call; nothing in this class caches it.
            val authToken = fetchAuthToken(authProvider)
            val authHeader = ProxyService.buildAuthHeaders(authToken, context, null)
            // The mode is the literal MOBILE_GATEWAY only for a mobile gateway and null otherwise;
            // the same choice is repeated in registerMobile and performChannelKeyExchange.
            val services = if (mobileGateway) "MOBILE_GATEWAY" else null
            val (requestHeaders, requestBody) = RegisterRequest(authHeader, endpointId, dataFormat = dataFormat, mode = services)
            val response = ringFFSProxyService.getBleCapability(requestHeaders, requestBody)
            // Unwrapping may write halo commands over BLE through the callback in unwrapResponse;
            // a write failure there is caught below and reported as a step 6 request error, not as
            // an accessory error.
            val registerResponse = unwrapResponse(response).second
            val commands = registerResponse.haloCommands
            // A null or empty list fails the step, while a single command is enough to continue.
            if (commands.isNullOrEmpty()) {
                throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
            }
            commands
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep6Error { e.toRequestError() }
        }

        try {
            // Unlike the later steps, every returned command is written here, not a fixed count.
            writeCommands(haloCommands)
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "GetEncryptionCapabilitiesError error, e=" + e)
            throw RegisterFlowError.RegisterStep7Error { e.toAccessoryError() }
        }

        // Exactly two reads follow, whatever the number of commands written: with three commands
        // written, still only two replies are read.
        val first = try {
            // Each byte is turned into a string by ByteFormatter and the pieces are joined with no
            // separator, so an empty read yields an empty string.
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "ProvisionInitialRequestError error, e=" + e)
            throw RegisterFlowError.RegisterStep8Error { e.toAccessoryError() }
        }

        val second = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "NotifyProvisionInitialRequestError error, e=" + e)
            throw RegisterFlowError.RegisterStep9Error { e.toAccessoryError() }
        }

        return listOf(first, second)
    }

    /**
     * Starts the BLE registration, runs the first three returned halo commands
     * over BLE and returns the provisioning session id, the responses to the
     * second and third command, the Sidewalk id and the SMSN.
     */

    suspend fun registerMobile(
        endpointId: String,
        initialResponses: List<String>,
        mobileGateway: Boolean,
        handoffInfo: MobileData?
    ): Quadruple<String, Map<String, String>, String?, String?> {
        // Only the request is made inside this try; unwrapping happens in the next block, which
        // reports the same step 10 error.
        val response: Response<RegisterResponse> = try {
            val authToken = fetchAuthToken(authProvider)
            val authHeader = ProxyService.buildAuthHeaders(authToken, context, null)
            val services = if (mobileGateway) "MOBILE_GATEWAY" else null
            // The replies from the initial step travel as haloCommands and handoffInfo as
            // mobileData; a null handoffInfo is passed on as null.
            val (requestHeaders, requestBody) = RegisterRequest(authHeader, endpointId, haloCommands = initialResponses, dataFormat = dataFormat, mode = services, mobileData = handoffInfo)
            ringFFSProxyService.startBleRegistration(requestHeaders, requestBody)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep10Error { e.toRequestError() }
        }

        // These are declared without values so the try block below can assign each exactly once
        // and the code after it can still read them.
        val sessionId: String
        val sidewalkId: String?
        val smsn: String?
        val haloCommands: List<String>

        try {
            val (headers, body) = unwrapResponse(response)
            // OkHttp's Headers.get matches names case-insensitively; an absent header becomes
            // MissingSessionIdError wrapped in step 10.
            sessionId = headers.get("X-Amz-Halo-Provisioning-Session-Id")
                ?: throw RequestingError.InvalidResponseError { ServerError.MissingSessionIdError }
            val commands = body.haloCommands
            // With only two commands returned, the step fails with UnexpectedCommandCountError
            // before anything is written over BLE.
            if (commands == null || commands.size < 3) {
                throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
            }
            haloCommands = commands
            // sidewalkId and smsn may be null and are returned unchanged.
            sidewalkId = body.sidewalkId
            smsn = body.smsn
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep10Error { e.toRequestError() }
        }

        // Commands past the third are neither written nor returned.
        val (c0, c1, c2) = haloCommands.subList(0, 3)

        try {
            // c0 is written with no read after it; c1 follows at once, and the next read is taken
            // as c1's reply.
            writeCommand(c0)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep11Error { e.toAccessoryError() }
        }

        try {
            writeCommand(c1)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep12Error { e.toAccessoryError() }
        }

        val reply1 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep13Error { e.toAccessoryError() }
        }

        try {
            writeCommand(c2)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep14Error { e.toAccessoryError() }
        }

        val reply2 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep15Error { e.toAccessoryError() }
        }

        // The map is keyed by command string, so if c1 equals c2 only the later pair survives and
        // the map holds one entry with reply2.
        val map = mapOf(c1 to reply1, c2 to reply2)
        // The order is session id, command-to-reply map, Sidewalk id, then SMSN.
        return Quadruple(sessionId, map, sidewalkId, smsn)
    }

    /**
     * Performs the channel key exchange. For a mobile gateway nothing is run
     * over BLE and an empty map is returned; otherwise the first halo command
     * is written and mapped to the device's response.
     */

    suspend fun performChannelKeyExchange(endpointId: String, endpointIdType: String?, provisioningSessionId: String, haloCommandMap: Map<String, String>, mobileGateway: Boolean): Map<String, String> {
        val haloCommands = try {
            val authToken = fetchAuthToken(authProvider)
            // From this step on, the provisioning session id is passed to buildAuthHeaders where
            // the earlier steps passed null.
            val headers = ProxyService.buildAuthHeaders(authToken, context, provisioningSessionId)
            val services = if (mobileGateway) "MOBILE_GATEWAY" else null
            // endpointIdType may be null; dataFormat is not sent in this request.
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, endpointIdType, haloCommandMap = haloCommandMap, mode = services)
            val response = ringFFSProxyService.performChannelKeyExchange(requestHeaders, requestBody)
            val registerResponse = unwrapResponse(response).second
            // For a mobile gateway, the cloud exchange and unwrapping still run, including any
            // writes the unwrap callback makes, but the response's commands are neither checked
            // nor written here.
            if (mobileGateway) return emptyMap()
            val commands = registerResponse.haloCommands
            if (commands.isNullOrEmpty()) {
                throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
            }
            commands
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep16Error { e.toRequestError() }
        }

        // The list is known to be non-empty here; any commands after the first are ignored.
        val command = haloCommands[0]

        try {
            writeCommand(command)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep17Error { e.toAccessoryError() }
        }

        val result = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep18Error { e.toAccessoryError() }
        }

        // The result holds exactly one entry: the written command and the reply read after it.
        return mapOf(command to result)
    }

    /**
     * Sends the given command responses to the cloud.
     */

    suspend fun performChannelHandshake(endpointId: String, provisioningSessionId: String, haloCommandMap: Map<String, String>) {
        // No BLE read happens here; unwrapResponse is called only so an error response throws and
        // any commands passed to its callback are written, and its result is discarded.
        try {
            val authToken = fetchAuthToken(authProvider)
            val headers = ProxyService.buildAuthHeaders(authToken, context, provisioningSessionId)
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = haloCommandMap)
            val response = ringFFSProxyService.performChannelHandshake(requestHeaders, requestBody)
            unwrapResponse(response)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep19Error { e.toRequestError() }
        }
    }

    /**
     * Fetches the halo credentials, runs the first four returned commands
     * over BLE and maps each command to the device's response.
     */

    suspend fun fetchHaloCredentials(endpointId: String, provisioningSessionId: String): Map<String, String> {
        // This request carries only the auth headers and endpoint id, with no haloCommandMap.
        val response = try {
            val authToken = fetchAuthToken(authProvider)
            val authHeader = ProxyService.buildAuthHeaders(authToken, context, provisioningSessionId)
            val (requestHeaders, requestBody) = RegisterRequest(authHeader, endpointId)
            ringFFSProxyService.haloCredentials(requestHeaders, requestBody)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep20Error { e.toRequestError() }
        }

        val haloCommands: List<String> = try {
            val body = unwrapResponse(response).second
            val commands = body.haloCommands
            // With three commands returned, this fails with UnexpectedCommandCountError, reported
            // as step 20 like a failed request.
            if (commands == null || commands.size < 4) {
                throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
            }
            commands
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep20Error { e.toRequestError() }
        }

        // List destructuring takes the first four elements; any more are ignored.
        val (command0, command1, command2, command3) = haloCommands

        // From here, writes and reads strictly alternate, so each reply is read right after its
        // own command, unlike registerMobile, where the first command gets no read.
        try {
            writeCommand(command0)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep21Error { e.toAccessoryError() }
        }

        val reply0 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep22Error { e.toAccessoryError() }
        }

        try {
            writeCommand(command1)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep23Error { e.toAccessoryError() }
        }

        val reply1 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep24Error { e.toAccessoryError() }
        }

        try {
            writeCommand(command2)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep25Error { e.toAccessoryError() }
        }

        val reply2 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep26Error { e.toAccessoryError() }
        }

        try {
            writeCommand(command3)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep27Error { e.toAccessoryError() }
        }

        val reply3 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep28Error { e.toAccessoryError() }
        }

        // Because the map is keyed by command, two equal commands collapse into one entry holding
        // the later reply.
        return mapOf(
            command0 to reply0,
            command1 to reply1,
            command2 to reply2,
            command3 to reply3
        )
    }

    /**
     * Performs the application key exchange, writes the first returned
     * halo command and maps it to the device's response.
     */

    suspend fun performApplicationKeyExchange(endpointId: String, provisioningSessionId: String, haloCommandMap: Map<String, String>): Map<String, String> {
        // This follows performChannelKeyExchange without the mobile-gateway branch, reporting
        // steps 35 to 37.
        val haloCommands = try {
            val authToken = fetchAuthToken(authProvider)
            val headers = ProxyService.buildAuthHeaders(authToken, context, provisioningSessionId)
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = haloCommandMap)
            val response = ringFFSProxyService.performApplicationKeyExchange(requestHeaders, requestBody)
            val registerResponse = unwrapResponse(response).second
            val commands = registerResponse.haloCommands
            if (commands.isNullOrEmpty()) {
                throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
            }
            commands
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep35Error { e.toRequestError() }
        }

        // Non-emptiness was checked above; only the first command is written.
        val command = haloCommands[0]

        try {
            writeCommand(command)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep36Error { e.toAccessoryError() }
        }

        val result = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep37Error { e.toAccessoryError() }
        }

        return mapOf(command to result)
    }

    /**
     * Performs the application handshake, writes the first returned
     * halo command and maps it to the device's response.
     */

    suspend fun performApplicationHandshake(endpointId: String, provisioningSessionId: String, haloCommandMap: Map<String, String>): Map<String, String> {
        // The flow matches performApplicationKeyExchange; only the proxy call and the step numbers
        // 38 to 40 differ.
        val haloCommands = try {
            val authToken = fetchAuthToken(authProvider)
            val headers = ProxyService.buildAuthHeaders(authToken, context, provisioningSessionId)
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = haloCommandMap)
            val response = ringFFSProxyService.performApplicationHandshake(requestHeaders, requestBody)
            val registerResponse = unwrapResponse(response).second
            val commands = registerResponse.haloCommands
            if (commands.isNullOrEmpty()) {
                throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
            }
            commands
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep38Error { e.toRequestError() }
        }

        // Only the first command is used, even if the response returns more.
        val command = haloCommands[0]

        try {
            writeCommand(command)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep39Error { e.toAccessoryError() }
        }

        val result = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep40Error { e.toAccessoryError() }
        }

        return mapOf(command to result)
    }

    /**
     * Fetches the application device id from the cloud. When none is returned,
     * any halo commands in the response are written over BLE and the step fails.
     */

    suspend fun resolveDeviceId(endpointId: String, provisioningSessionId: String, haloCommandMap: Map<String, String>): String {
        // Request and unwrapping are in separate try blocks, but both report RegisterStep41Error.
        val response = try {
            val authToken = fetchAuthToken(authProvider)
            val headers = ProxyService.buildAuthHeaders(authToken, context, provisioningSessionId)
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = haloCommandMap)
            ringFFSProxyService.registerApplicationEdge(requestHeaders, requestBody)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep41Error { e.toRequestError() }
        }

        val body = try {
            unwrapResponse(response).second
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep41Error { e.toRequestError() }
        }

        // A null id and an empty string are both treated as missing.
        val applicationDeviceId = body.applicationDeviceId
        if (!applicationDeviceId.isNullOrEmpty()) {
            return applicationDeviceId
        }

        val commands = body.haloCommands
        if (!commands.isNullOrEmpty()) {
            // A write failure here propagates as thrown, not as RegisterStep41Error. When every
            // write succeeds, the method still fails below.
            writeCommands(commands)
        }

        // This is reached only when no device id came back, so in that case the method always
        // throws, whether or not commands were written.
        throw RegisterFlowError.RegisterStep41Error { RequestingError.InvalidResponseError { ServerError.MissingDeviceIdError } }
    }

    /**
     * Fetches the provisioning halo commands, runs the first three over BLE and
     * maps the second and third command to the device's responses.
     */

    suspend fun registerEdge(endpointId: String, provisioningSessionId: String, haloCommandMap: Map<String, String>): Map<String, String> {
        // Errors from this method use steps 29 to 34, a range separate from the other methods.
        val response = try {
            val authToken = fetchAuthToken(authProvider)
            val headers = ProxyService.buildAuthHeaders(authToken, context, provisioningSessionId)
            val (requestHeaders, requestBody) = RegisterRequest(headers, endpointId, haloCommandMap = haloCommandMap)
            ringFFSProxyService.registerEdge(requestHeaders, requestBody)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep29Error { e.toRequestError() }
        }

        val haloCommands = try {
            val body = unwrapResponse(response).second
            val commands = body.haloCommands
            // Fewer than three commands fail here before any BLE write, as in registerMobile.
            if (commands == null || commands.size < 3) {
                throw RequestingError.InvalidResponseError { ServerError.UnexpectedCommandCountError }
            }
            commands
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep29Error { e.toRequestError() }
        }

        val c0 = haloCommands[0]
        val c1 = haloCommands[1]
        val c2 = haloCommands[2]

        // As in registerMobile, c0 is written without a read, and only c1 and c2 appear in the
        // result.
        try {
            writeCommand(c0)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep30Error { e.toAccessoryError() }
        }

        try {
            writeCommand(c1)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep31Error { e.toAccessoryError() }
        }

        val reply1 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep32Error { e.toAccessoryError() }
        }

        try {
            writeCommand(c2)
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep33Error { e.toAccessoryError() }
        }

        val reply2 = try {
            bleRead(bleConnection, chunkSplitter).joinToString("") { ByteFormatter(it) }
        } catch (e: Throwable) {
            throw RegisterFlowError.RegisterStep34Error { e.toAccessoryError() }
        }

        // The map is keyed by command, so if c1 equals c2 it holds a single entry with reply2.
        return mapOf(
            c1 to reply1,
            c2 to reply2
        )
    }

    // ================================
    // Utility Methods
    // ================================

    // Writes each command over BLE, in order
    private suspend fun writeCommands(commands: List<String>) {
        // An empty list writes nothing; if a write throws, the loop stops and the commands before
        // it have already been sent.
        for (command in commands)
            bleConnection.sendString(chunkSplitter, command)
    }

    // Writes a single command over BLE
    private suspend fun writeCommand(command: String) {
        // This uses the same send path as writeCommands, for exactly one command.
        bleConnection.sendString(chunkSplitter, command)
    }

    /**
     * Unwraps a Retrofit Response for the provisioning flow.
     *
     * Halo commands handed to the callback of [ProxyService.handleResponse] are written over BLE.
     */
    private suspend fun unwrapResponse(
        response: Response<RegisterResponse>
    ): Pair<Headers, RegisterResponse> =
        ProxyService.handleResponse(response) { writeCommands(it) }

}
