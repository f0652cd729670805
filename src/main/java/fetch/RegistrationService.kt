package fetch

import accessory.TokenProvider
import android.content.Context
import app.chunk.ChunkSplitter
import ble.SidewalkBleConnection
import cloud.ProxyService
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.register.DataFormat

class RegistrationService(
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: ProxyService,
    private val logger: SidewalkLogging
) {
    // Default exchange: hands the chunked payload to the connection's transport and returns the device's reply.
    private val fetchLambda: suspend (SidewalkBleConnection, ChunkSplitter) -> ByteArray =
        { connection, chunker ->
            connection.bleManager.readAccessoryStream(chunker)
        }

    /**
     * Connects, reads the beacon and runs the full registration, returning (registered device id,
     * endpoint id in effect). Pass chunkedFetchLambda to replace the default exchange.
     */
    suspend fun registerDevice(
        context: Context,
        connection: SidewalkBleConnection,
        accessoryTokenProvider: TokenProvider,
        chunkedFetchLambda: suspend (SidewalkBleConnection, ChunkSplitter) -> ByteArray = fetchLambda
    ): Pair<String, String> {
        // The connection is disconnected on every exit, including exceptions and coroutine
        // cancellation, so callers must not reuse it afterwards.
        try {
            val connectionResult =
                connection.establishConnection(accessoryTokenProvider)
            val dataFormat = DataFormat(
                connectionResult.rawBeacon.advFormatVersion.name,
                connectionResult.rawBeacon.flags
            )

            connection.enableNotifications()
            val chunkSplitter = connection.readNotificationResponse()
            connection.readDeviceInformationAndFeatures()
            val provisioner = SidewalkProvisioner(
                context,
                connection,
                chunkSplitter,
                ringFFSProxyService,
                authProvider,
                dataFormat,
                logger,
                chunkedFetchLambda
            )
            return resolveRegistration(connectionResult.endpointId, provisioner)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Starts from an endpoint id, chunk splitter and data format the caller already holds, so no beacon is
     * read here. The passed connection is still disconnected at the end.
     */
    suspend fun registerWithPayload(
        context: Context,
        connection: SidewalkBleConnection,
        endpointId: String,
        chunkSplitter: ChunkSplitter,
        dataFormat: DataFormat,
        chunkedFetchLambda: suspend (SidewalkBleConnection, ChunkSplitter) -> ByteArray = fetchLambda
    ): Pair<String, String> {
        try {
            val provisioner = SidewalkProvisioner(
                context,
                connection,
                chunkSplitter,
                ringFFSProxyService,
                authProvider,
                dataFormat,
                logger,
                chunkedFetchLambda
            )
            return resolveRegistration(endpointId, provisioner)
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun resolveRegistration(
        initialEndpointId: String,
        provisioner: SidewalkProvisioner
    ): Pair<String, String> {
        var endpointId: String = initialEndpointId
        val registerInit = provisioner.provisionInitialRequest(endpointId, false)
        val mobileInit = provisioner.registerMobile(endpointId, registerInit, false, null)
        val sessionId = mobileInit.first
        val commandResponses = mobileInit.second
        // The mobile registration may hand back a replacement endpoint id.
        endpointId = mobileInit.third ?: endpointId
        // From here on every step uses the possibly replaced endpoint id; only the first two calls
        // used the caller's endpoint id.
        val channelKeyExchangeReplies = provisioner.performChannelKeyExchange(
            endpointId, null, sessionId, commandResponses, false
        )
        provisioner.performChannelHandshake(endpointId, sessionId, channelKeyExchangeReplies)

        // Each fetch takes the previous step's result, so these calls must stay in this order.
        val haloCredentialReplies = provisioner.fetchHaloCredentials(endpointId, sessionId)
        val registerEdgeReplies = provisioner.registerEdge(endpointId, sessionId, haloCredentialReplies)
        val applicationKeyExchangeReplies = provisioner.performApplicationKeyExchange(endpointId, sessionId, registerEdgeReplies)
        val applicationHandshakeReplies = provisioner.performApplicationHandshake(endpointId, sessionId, applicationKeyExchangeReplies)
        val registeredDeviceId = provisioner.resolveDeviceId(endpointId, sessionId, applicationHandshakeReplies)
        // The id comes from resolveDeviceId, not from the session id in mobileInit.
        return Pair(registeredDeviceId, endpointId)
    }
}
