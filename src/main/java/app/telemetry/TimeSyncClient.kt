/*
 * Synchronizes time between the app, a gateway time requested through the cloud service, and an
 * end node reached over BLE. syncTime drives the flow. fetchGatewayTime sends a random 4-byte
 * token inside an ASL packet wrapped in a flex packet to the cloud, checks that the decoded reply
 * echoes the token, and yields a gateway time from which a delta to local GPS time is taken. The
 * delta-adjusted clock then goes to the cloud in an end node request, whose reply is parsed into
 * keys and counters that feed a device-addressed flex message sent over BLE. Both cloud requests
 * share a random device ID persisted in shared preferences, and failures are rethrown as
 * RespTimeError subtypes naming the stage that failed.
 */
package app.telemetry

import android.content.Context
import app.transport.AslCodec
import app.transport.Operation
import ble.SidewalkBleConnection
import cloud.HaloService
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.amazon.sidewalk.internal.api.timesync.EndNodeTimeSyncRequest
import com.amazon.sidewalk.internal.api.timesync.GatewayTimeSyncRequest
import app.sort.Addresses
import app.sort.FLEX_KEY_ENCR_ENA
import app.sort.FLEX_KEY_IS_DATA_ASL_FORMATTED
import app.sort.FLEX_KEY_LL_SEQ_NUM
import app.sort.FLEX_KEY_PROTOCOL_VER
import app.sort.FLEX_KEY_SEC_REF
import app.sort.FLEX_KEY_SEC_REF_COUNTER_VAL
import app.sort.FLEX_KEY_SEC_TOPOLOGY
import app.delim.createDiplomat
import errors2.LinkLayerError
import errors2.RequestingError
import errors2.RespTimeError
import errors2.SequenceError
import errors2.ServerError
import app.sort.FlexField.Companion.FACTORY as Field
import app.sort.FlexCodec
import app.sort.FlexDestination
import app.sort.FlexSource
import app.sort.Frame
import app.sort.decodeVarInt
import app.gps.GpsEpochSeconds
import app.io.BitSink
import app.io.ByteArraySink
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import app.chunk.ChunkSplitter
import fetch.SidewalkRegistrar
import app.scan.PeripheralDevice
import app.constants.ByteFormatter
import app.constants.SequenceNumberGenerator
import app.constants.fetchAuthToken
import app.constants.toRequestError
import app.constants.toSidewalkError
import java.security.SecureRandom
import java.util.UUID

/**
 * Handles the exchange of gateway time, end node synchronization, and cloud synchronization.
 */
internal class TimeSyncClient(
    private val context: Context,
    private val haloService: HaloService,
    private val authProvider: SidewalkAuthProvider,
    private val bleConnection: SidewalkBleConnection,
    private val logger: SidewalkLogging,
    private val flexCodec: FlexCodec,
    private val aslCodec: AslCodec,
    private val sequenceNumber: SequenceNumberGenerator =
        SequenceNumberGenerator(SequenceNumberGenerator.WIDE_RANGE, SequenceNumberGenerator.WIDE_RANGE.first)
) {

    /**
     * End-to-end time synchronization between gateway, end node and cloud.
     * Returns the offset in seconds between the gateway time and the local GPS time.
     */
    suspend fun syncTime(
        device: PeripheralDevice,
        chunker: ChunkSplitter,
        deregistrar: SidewalkRegistrar,
        deregisterStrategy: DeregisterStrategy
    ): Long = run {
        // Unix seconds converted to GPS seconds
        val localGpsTime = System.currentTimeMillis() / 1000 - 315964782L

        // Exchange time with gateway to calculate time delta
        val gatewayTime = fetchGatewayTime(localGpsTime)
        // Positive when the gateway clock is ahead of local GPS time: local 1000 and gateway 1003
        // give a delta of 3, which is added to each later clock reading in this method.
        val gatewayTimeDelta = gatewayTime.seconds - localGpsTime

        // time in ms to sync with cloud since epoch
        val syncTimeMs = (System.currentTimeMillis() / 1000 + gatewayTimeDelta) * 1000

        // The end node request carries the delta-adjusted Unix time in milliseconds; because the
        // seconds are multiplied by 1000 after the division, the millisecond part is always zero.
        val frame = requestEndNodeTimeSync(device, chunker, syncTimeMs, deregistrar, deregisterStrategy)
        val keys = parseSyncResponse(frame)
        // The clock is read again after the two network round trips, so the time written into the
        // outgoing message reflects when it is built, not when the sync started; it uses the same
        // Unix-to-GPS conversion as localGpsTime, plus the gateway delta.
        val epochTimeWithGatewayTimeDelta = System.currentTimeMillis() / 1000 - 315964782L + gatewayTimeDelta

        // convert hex device id to byte array
        val deviceIdByteArray = device.truncatedSmsn
            .chunked(2) // Split into pairs of characters
            .map { it.uppercase().toInt(16).toByte() }
            .toByteArray()

        // truncatedSmsn is read as hex pairs above, so "0aFF" becomes bytes 0x0A and 0xFF (stored
        // as -1). From the parsed response, the auth key becomes the flex signature and the app
        // server key becomes the token written after the time in the ASL payload.
        val encodedCloudSyncReq = encodeFlexMessage(
            deviceIdByteArray,
            keys.authKey,
            keys.appServerKey,
            keys.linkSequenceNumber,
            keys.secRefCounter,
            epochTimeWithGatewayTimeDelta
        )
        // This message goes to the device through the chunker over the BLE connection, not through
        // the cloud service.
        bleConnection.sendBytes(chunker, encodedCloudSyncReq, Int.MIN_VALUE)

        // The returned delta is in whole seconds, gateway minus local.
        gatewayTimeDelta
    }

    /**
     * Produces the ASL packet carrying the time and the token, and logs it.
     */
    private suspend fun encodeAslPacket(operation: Operation, gpsSeconds: Long, token: ByteArray): ByteArray = run {
        // Outbound
        val sink = ByteArraySink()
        // Payload layout is a 4-byte time, two zero 16-bit fields, then the token, so a 4-byte
        // token gives 12 bytes, the same minimum size decodeGatewayTime demands of the reply;
        // gpsSeconds is narrowed with toInt, keeping only its low 32 bits.
        BitSink(sink)
            .run {
                writeInt(gpsSeconds.toInt())
                writeShort(0)
                writeShort(0)
                emit(token)
                // flush runs before sink.data is read below, so bytes still held by the BitSink
                // reach the ByteArraySink.
                flush()
            }
        // ASL
        aslCodec.encode(true, null, operation, 0, 264, sink.data)
            .also { logger.log(SidewalkLogLevel.DEBUG, "asl: ${it.joinToString("", transform = ByteFormatter)}") }
    }

    /**
     * Wraps the ASL packet into a flex packet addressed to the cloud, and logs it.
     */
    private suspend fun encodeCloudFlexPacket(operation: Operation, gpsSeconds: Long, token: ByteArray): ByteArray = run {
        // ASL
        val aslPacket = encodeAslPacket(operation, gpsSeconds, token)

        // Flex
        val sequence = flexCodec.sequenceNumber.nextId()
        // The link-layer sequence number comes from the codec's own generator, separate from the
        // class's sequenceNumber used for the end node request.
        flexCodec.encodeFlex(
            FlexSource.Address(Addresses.APP),
            FlexDestination.Address(Addresses.CLOUD),
            null,
            aslPacket,
            Field.ofVarInt(FLEX_KEY_LL_SEQ_NUM, sequence),
            Field.ofByte(FLEX_KEY_PROTOCOL_VER, 0x1),
            Field.ofByte(FLEX_KEY_SEC_TOPOLOGY, 0x1),
            Field.ofByte(FLEX_KEY_IS_DATA_ASL_FORMATTED, 0x1)
        ).also { logger.log(SidewalkLogLevel.DEBUG, "flex: ${it.joinToString("", transform = ByteFormatter)}") }
    }

    /**
     * Produces the flex message addressed to the end node that carries the time sync.
     */
    private suspend fun encodeFlexMessage(
        deviceId: ByteArray,
        signature: ByteArray,
        token: ByteArray,
        linkSequenceNumber: Int,
        secRefCounter: Int,
        gpsSeconds: Long
    ): ByteArray = run {
        // ASL
        val aslPacket = encodeAslPacket(Operation.SetOperation.instance, gpsSeconds, token)
        // flex
        flexCodec.encodeFlex(
            FlexSource.Address(Addresses.CLOUD),
            FlexDestination.Device(deviceId),
            signature,
            aslPacket,
            Field.ofVarInt(FLEX_KEY_LL_SEQ_NUM, linkSequenceNumber),
            Field.ofByte(FLEX_KEY_ENCR_ENA, 0x0),
            Field.ofByte(FLEX_KEY_PROTOCOL_VER, 0x1),
            Field.ofByte(FLEX_KEY_SEC_TOPOLOGY, 0x1),
            Field.ofByte(FLEX_KEY_SEC_REF, 0x1),
            Field.ofInt(FLEX_KEY_SEC_REF_COUNTER_VAL, secRefCounter),
            Field.ofByte(FLEX_KEY_IS_DATA_ASL_FORMATTED, 0x1)
        )
    }

    /**
     * Requests the gateway time and checks that the random token was echoed back.
     */
    suspend fun fetchGatewayTime(gpsSeconds: Long): GpsEpochSeconds {
        // A fresh token is drawn for each request, so a reply is accepted only when it echoes this
        // exact token.
        val token = ByteArray(4)
        SecureRandom().nextBytes(token)
        val resp = requestGatewayTime(gpsSeconds, token)
        val (gatewayTime, rnd) = decodeGatewayTime(resp)
        // contentEquals compares the bytes, not array identity; a mismatch is reported as
        // GatewayTimeError wrapping InvalidResponseError.
        if (!rnd.contentEquals(token)) {
            throw RespTimeError.GatewayTimeError {
                RequestingError.InvalidResponseError(UnexpectedCommandCountErrorProvider)
            }
        }
        // Logs only when the gateway time is behind local time, for example local 1005 and gateway
        // 1000; the earlier gateway time is still returned and used.
        if ((gpsSeconds - gatewayTime.seconds).toInt() > 0) {
            logger.log(
                SidewalkLogLevel.INFO,
                "RESP_TIME: $gatewayTime < GET_TIME: $gpsSeconds"
            )
        }
        return gatewayTime
    }

    /**
     * Sends the gateway time request to the cloud and decodes the returned ringnet command.
     */
    private suspend fun requestGatewayTime(gpsSeconds: Long, token: ByteArray): Frame {
        // Any failure while fetching the auth token, building the request or awaiting the response
        // is rethrown as GatewayTimeError carrying the converted request error.
        val ringnetCommand = try {
            val authToken = fetchAuthToken(authProvider)
            // Check saved uuid
            val sharedPref = context.getSharedPreferences("uuid_pref", Context.MODE_PRIVATE)
            // A missing key yields the empty default, so a dashless random UUID of 32 hex
            // characters is created and stored under the same key that requestEndNodeTimeSync
            // reads, giving both requests the same ID; apply writes it asynchronously.
            val sharedPrefUUIDString = sharedPref.getString("uuid_trimmed", "")
            val deviceId = if (sharedPrefUUIDString.isNullOrEmpty()) {
                UUID.randomUUID().toString().replace("-", "").also {
                    sharedPref.edit().putString("uuid_trimmed", it).apply()
                }
            } else {
                sharedPrefUUIDString
            }
            // The flex packet is hex-encoded with ByteFormatter so it can go in the request body
            // next to the device ID.
            val flex = encodeCloudFlexPacket(Operation.GetOperation.instance, gpsSeconds, token)
            val (headers, body) = GatewayTimeSyncRequest(
                HaloService.buildHeaders(authToken, context, null),
                deviceId,
                flex.joinToString("", transform = ByteFormatter)
            )
            val response = haloService.getCloudTime(headers, body)
            // Only the response body is used; its ringnetCommand is the hex text of a flex frame.
            val (_, timeSyncResponse) = HaloService.awaitHeaders(response)
            timeSyncResponse.ringnetCommand
        } catch (e: Throwable) {
            throw RespTimeError.GatewayTimeError { e.toRequestError() }
        }
        return try {
            // convert hex command to byte array
            val commandBytes = ringnetCommand
                .chunked(2)
                .map { it.uppercase().toInt(16).toByte() }
                .toByteArray()
            // A non-hex character in the command throws here and becomes DecodeRespTimeError.
            flexCodec.decodeFlex(ByteArraySource(commandBytes), null)
        } catch (e: Throwable) {
            throw RespTimeError.DecodeRespTimeError { LinkLayerError.DecodeError(ErrorProvider(e)) }
        }
    }

    /**
     * Decodes the gateway time response into the gateway time and the echoed token.
     */
    private suspend fun decodeGatewayTime(frame: Frame): Pair<GpsEpochSeconds, ByteArray> {
        // An ASL decode failure becomes DecodeRespTimeError with SequenceError.DecodeFailedError,
        // kept apart from the validation failures below.
        val message = try {
            aslCodec.decode(frame.source, ByteArraySource(frame.payload))
        } catch (e: Throwable) {
            throw RespTimeError.DecodeRespTimeError { SequenceError.DecodeFailedError(ErrorProvider(e)) }
        }
        return try {
            val command = message.header.address
            // A command class other than 0 or a command id other than 264 rejects the reply before
            // the payload is read.
            if (command.commandClass != 0 || command.commandId != 264) {
                throw RespTimeError.InvalidRespTimeAddress(command.commandClass, command.commandId)
            }
            // 12 bytes is exactly what the reads below consume: 4 + 2 + 1 + 1 (2 bits and 6 bits)
            // + 4; extra bytes are ignored.
            if (message.payload.size < 12) {
                throw RespTimeError.InvalidRespTimePayload(message.payload)
            }
            val reader = SuspendingBitReader(ByteArraySource(message.payload))
            val respTime = reader.readInt()
            logger.log(
                SidewalkLogLevel.DEBUG,
                "Received RESP_TIME from GatewayGetTime API is $respTime"
            )
            // The two bytes and three bit fields between the time and the token are read only to
            // advance the reader; their values are discarded.
            reader.readByteArray(2)
            reader.readBits(8)
            reader.readBits(2)
            reader.readBits(6)
            val rnd = reader.readByteArray(4)
            // The token is returned with the time so fetchGatewayTime can compare it with the one
            // it sent.
            GpsEpochSeconds(respTime.toLong()) to rnd
        } catch (e: Throwable) {
            // RespTimeError values raised above pass through unchanged; anything else, such as a
            // reader failure, becomes UnknownTimeError.
            throw toTimeSyncError(e)
        }
    }

    /**
     * Sends the end node time sync request through the cloud and decodes the returned ringnet command.
     */
    private suspend fun requestEndNodeTimeSync(
        device: PeripheralDevice,
        chunker: ChunkSplitter,
        timestamp: Long,
        deregistrar: SidewalkRegistrar,
        deregisterStrategy: DeregisterStrategy
    ): Frame {
        // SidewalkError failures are wrapped as they are in EndNodeTimeError; other throwables are
        // converted with toSidewalkError first.
        val ringnetCommand = try {
            val authToken = fetchAuthToken(authProvider)
            // Check saved uuid
            val sharedPref = context.getSharedPreferences("uuid_pref", Context.MODE_PRIVATE)
            val sharedPrefUUIDString = sharedPref.getString("uuid_trimmed", "")
            val deviceId = if (sharedPrefUUIDString.isNullOrEmpty()) {
                UUID.randomUUID().toString().replace("-", "").also {
                    sharedPref.edit().putString("uuid_trimmed", it).apply()
                }
            } else {
                sharedPrefUUIDString
            }
            // This generator belongs to the class, by default spans WIDE_RANGE starting at its
            // first value, and is used only here; messageId is a fresh UUID on each call.
            val sequence = sequenceNumber.nextId()
            val messageId = UUID.randomUUID().toString()
            // The same timestamp, the delta-adjusted milliseconds from syncTime, fills all three
            // time slots of the context.
            val diplomatContext = Diplomat.Context(messageId, timestamp, timestamp, timestamp, deviceId)
            val payload = createDiplomat(sequence, deviceId, diplomatContext) {
                message = "Passthru"
                datatype = "PassthruType"
                buildBodies(BodyBuilder(deviceId, device))
            }

            val (headers, body) = EndNodeTimeSyncRequest(
                HaloService.buildHeaders(authToken, context, null),
                payload
            )
            val response = haloService.getEndNodeTime(headers, body)
            // The lambda given to unwrapWithHeaders resets the device through the registrar, using
            // the first entry of the error diagnosis, the strategy's reset timeout, the BLE
            // connection and chunker, and the device's endpointId and truncatedSmsn.
            val (_, timeSyncResponse) = HaloService.unwrapWithHeaders(response) { errorDiagnosis ->
                deregistrar.resetDeviceAfterFailure(
                    errorDiagnosis.first(),
                    deregisterStrategy.resetTimeoutMillis(),
                    bleConnection,
                    chunker,
                    device.endpointId,
                    device.truncatedSmsn
                )
            }
            // A reply naming another device is rejected, so keys meant for one node are not passed
            // on for a different one.
            if (timeSyncResponse.deviceId != device.truncatedSmsn) {
                throw RequestingError.InvalidResponseError { ServerError.MissingDeviceIdError }
            }
            timeSyncResponse.ringnetCommand
        } catch (e: SidewalkError) {
            throw RespTimeError.EndNodeTimeError { e }
        } catch (e: Throwable) {
            throw RespTimeError.EndNodeTimeError { e.toSidewalkError() }
        }
        return try {
            // convert hex command to byte array
            val commandBytes = ringnetCommand
                .chunked(2)
                .map { it.uppercase().toInt(16).toByte() }
                .toByteArray()
            flexCodec.decodeFlex(ByteArraySource(commandBytes), null)
        } catch (e: Throwable) {
            // A decode failure on this path is reported as DecodeNotifyProxyTimeError, not
            // EndNodeTimeError.
            throw RespTimeError.DecodeNotifyProxyTimeError { LinkLayerError.DecodeError(ErrorProvider(e)) }
        }
    }

    /**
     * Reads the keys and fields of the end node time sync response.
     */
    private suspend fun parseSyncResponse(data: Frame): KeyBundle {
        // As with the gateway reply, an ASL decode failure is kept apart from the validation
        // below, here reported as DecodeNotifyProxyTimeError.
        val message = try {
            aslCodec.decode(data.source, ByteArraySource(data.payload))
        } catch (e: Throwable) {
            throw RespTimeError.DecodeNotifyProxyTimeError { SequenceError.DecodeFailedError(ErrorProvider(e)) }
        }
        return try {
            val command = message.header.address
            // Only command class 0 with command id 550 is accepted.
            if (command.commandClass != 0 || command.commandId != 550) {
                throw RespTimeError.InvalidNotifyProxyAddress(command.commandClass, command.commandId)
            }
            // 25 bytes covers the three reads below: 5 + 16 + 4; any bytes beyond that are
            // ignored.
            if (message.payload.size < 25) {
                throw RespTimeError.InvalidNotifyProxyPayload(message.payload)
            }
            val reader = SuspendingBitReader(ByteArraySource(message.payload))
            val authKey = reader.readByteArray(5)
            val appServerKey = reader.readByteArray(16)
            val randomKey = reader.readByteArray(4)
            // The link sequence number and security reference counter come from the flex header of
            // the frame, not from the ASL payload, and are decoded as varints; any exception from
            // the lookup or decoding becomes UnknownTimeError through toTimeSyncError.
            KeyBundle(
                authKey,
                appServerKey,
                randomKey,
                decodeVarInt(data.header[FLEX_KEY_LL_SEQ_NUM].value),
                decodeVarInt(data.header[FLEX_KEY_SEC_REF_COUNTER_VAL].value)
            )
        } catch (e: Throwable) {
            throw toTimeSyncError(e)
        }
    }

    /**
     * Shared by both response parsers, so the specific RespTimeError subtypes they throw are not
     * wrapped a second time.
     */
    companion object {
        /**
         * Returns the error itself when it is already a [RespTimeError], otherwise wraps it as unknown.
         */
        fun toTimeSyncError(e: Throwable): RespTimeError =
            if (e is RespTimeError) e else RespTimeError.UnknownTimeError { e }
    }
}
