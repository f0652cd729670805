/*
 * Manages a Nordic BleManager link to an accessory exposing one GATT service with a notify
 * characteristic (rx) and a write characteristic (tx). On service discovery the GATT callback
 * finds both characteristics, then pushes every notification payload into a buffered channel.
 * Reads take raw payloads from that channel or let a ChunkSplitter reassemble a group, while
 * writes send bytes or splitter-encoded chunks to tx without response. Library and coroutine
 * failures become AccessoryError through toSidewalkError, and writeChunks records the last message
 * id and time so a later read on a dropped link can report a failed write.
 */
package ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.SystemClock
import android.util.Log
import app.chunk.ChunkSplitter
import app.constants.AlexaUuids
import app.constants.ByteFormatter
import app.io.ChannelSource
import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.AccessoryError
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException
import no.nordicsemi.android.ble.ktx.suspend
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * BLE manager that looks up the accessory's stream service and its characteristics
 * and exposes connect, read and write operations to other classes.
 */
class SidewalkBleManager(
    context: Context,
    private val logger: SidewalkLogging,
    var txCharacteristic: BluetoothGattCharacteristic? = null,
    var rxCharacteristic: BluetoothGattCharacteristic? = null
) : BleManager(context) {

    /**
     * Holds up to 128 notification payloads; the notification callback uses trySend, so a payload
     * is dropped rather than awaited when the buffer is full.
     */
    val incomingData = Channel<ByteArray>(128)

    /**
     * Created on first access and holds Int.MIN_VALUE sentinels until writeChunks records a
     * message id.
     */
    private val lastWrite = lazy { LastWrite() }

    override fun getGattCallback(): BleManagerGattCallback = GattCallback()

    /**
     * Each field is atomic on its own, but the id and the timestamp are set one after the other,
     * not as a single pair.
     */
    class LastWrite {
        val messageId = AtomicInteger(Int.MIN_VALUE)
        val timestamp = AtomicLong(Long.MIN_VALUE)
    }

    /**
     * WARN and ERROR priorities map to SidewalkLogLevel.ERROR, and INFO maps to DEBUG with an INFO
     * prefix. Any other priority, such as VERBOSE or DEBUG, also maps to DEBUG.
     */
    override fun log(level: Int, message: String) {
        when {
            level >= Log.WARN -> logger.log(SidewalkLogLevel.ERROR, "BLE ERROR: $message")
            level == Log.INFO -> logger.log(SidewalkLogLevel.DEBUG, "BLE INFO: $message")
            else -> logger.log(SidewalkLogLevel.DEBUG, "BLE DEBUG: $message")
        }
    }

    /**
     * Each attempt is bounded by connectTimeoutMillis, with up to 2 retries. Any failure is
     * rethrown as ConnectTimeoutError that wraps the cause.
     */
    suspend fun connectWithRetry(device: BluetoothDevice) {
        logger.log(SidewalkLogLevel.INFO, "Start connect ${device.address}")
        try {
            connect(device)
                .timeout(AlexaUuids.connectTimeoutMillis)
                .retry(2)
                .suspend()
        } catch (e: Throwable) {
            throw AccessoryError.ConnectTimeoutError { e }
        }
    }

    /**
     * Turns on the relevant notifications.
     */
    suspend fun awaitNotificationsEnabled() {
        // rx is null before discovery succeeds and after services are invalidated, so calling this
        // then fails with MissingCharacteristicError.
        val characteristic = rxCharacteristic ?: throw AccessoryError.MissingCharacteristicError
        try {
            enableNotifications(characteristic).suspend()
        } catch (e: Throwable) {
            throw toSidewalkError(e)
        }
    }

    /**
     * Writes the given bytes to the TX characteristic without response.
     * @param bytes bytes to write.
     */
    suspend fun sendBytes(bytes: ByteArray) {
        if (!isLinkReady()) {
            throw AccessoryError.DisconnectedError
        }
        val characteristic = txCharacteristic ?: throw AccessoryError.MissingCharacteristicError
        try {
            writeCharacteristic(
                characteristic,
                bytes,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            ).suspend()
        } catch (e: Throwable) {
            throw toSidewalkError(e)
        }
    }

    /**
     * Read result sent over BLE.
     */
    suspend fun receiveData(): ByteArray {
        // Waits up to responseTimeoutMillis for one raw notification payload, not a reassembled
        // group. A null result becomes ReadTimeoutError if the link is still up, otherwise
        // DisconnectedError.
        if (!isLinkReady()) {
            throw AccessoryError.DisconnectedError
        }
        rxCharacteristic ?: throw AccessoryError.MissingCharacteristicError
        val data = try {
            withTimeoutOrNull(AlexaUuids.responseTimeoutMillis) {
                incomingData.receive()
            }
        } catch (e: Throwable) {
            throw toSidewalkError(e)
        }
        return data
            ?: when (isLinkReady()) {
                true -> throw AccessoryError.ReadTimeoutError
                else -> throw AccessoryError.DisconnectedError
            }
    }

    suspend fun fetchRssi() = readRssi().suspend()

    /**
     * Parses two hex digits per byte, so "0aFF" becomes 0x0A and 0xFF (stored as -1). An odd
     * trailing digit becomes its own byte, so "0aF" gives 0x0A and 0x0F. Invalid digits throw
     * before anything is written. Int.MIN_VALUE means no write stats are recorded.
     */
    suspend fun sendHexString(splitter: ChunkSplitter, hex: String) =
        writeChunks(splitter, hex.chunked(2).map(String::uppercase).map { it.toInt(16) }
            .map(Int::toByte).toByteArray(), Int.MIN_VALUE)

    suspend fun writeChunks(splitter: ChunkSplitter,bytes: ByteArray,messageId: Int) {
        if (!isLinkReady()) {
            throw AccessoryError.DisconnectedError
        }
        val characteristic: BluetoothGattCharacteristic = try {
            (txCharacteristic ?: throw AccessoryError.MissingCharacteristicError)
                .apply {
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                }
        } catch (e: Throwable) { throw toSidewalkError(e) }
        // The whole payload is encoded before any chunk is sent, so a splitter failure writes
        // nothing.
        val chunks = try {
            splitter.encode(bytes)
        } catch (e: Throwable) { throw toSidewalkError(e) }
        try {
            // Chunks are written in order and each write is awaited. If one fails midway, the
            // earlier chunks are already sent and the stats are skipped.
            chunks.forEach { chunk ->
                logger.log(SidewalkLogLevel.DEBUG, "Start writing ${chunk.size} bytes: ${chunk.joinToString("", transform = ByteFormatter)}")
                writeCharacteristic(characteristic,chunk,BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).suspend()
            }
            // Int.MIN_VALUE means no message id was given. Stats are recorded only after every
            // chunk was written without an exception.
            if (messageId != Int.MIN_VALUE){
                // elapsedRealtime is monotonic, so wall-clock changes don't distort the age check
                // in readAccessoryStream.
                val seconds = SystemClock.elapsedRealtime() / 1_000L
                lastWrite.value.run {
                    this.messageId.set(messageId)
                    this.timestamp.set(seconds)
                }
            }
        } catch (e: Throwable) {
            throw toSidewalkError(e)
        }
    }

    private inner class GattCallback : BleManagerGattCallback() {

        /**
         * Returning false makes the library treat the device as unsupported. The characteristics
         * found here are the ones all later reads and writes use.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            val service = gatt.getService(AlexaUuids.shortServiceUuid) ?: return false
            rxCharacteristic = service.getCharacteristic(AlexaUuids.readCharacteristicUuid)
            txCharacteristic = service.getCharacteristic(AlexaUuids.writeCharacteristicUuid)
            return (rxCharacteristic != null) && (txCharacteristic != null)
        }

        override fun initialize() {
            // Runs for every rx notification without suspending the callback; a payload with a
            // null value is only logged.
            setNotificationCallback(rxCharacteristic).with { _, data ->
                data.value?.let(incomingData::trySend)
                    ?: logger.log(SidewalkLogLevel.INFO, "received data is null.")
            }
        }

        /**
         * Cancels queued requests and clears both characteristics, so later calls fail with
         * MissingCharacteristicError until services are discovered again.
         */
        override fun onServicesInvalidated() {
            cancelQueue()
            rxCharacteristic = null
            txCharacteristic = null
        }
    }

    /**
     * Requires both a connection and a finished initialization, so a connected but uninitialized
     * link counts as not ready.
     */
    fun isLinkReady(): Boolean = isReady && isConnected

    /**
     * Existing AccessoryErrors pass through unchanged. Library request statuses for a null
     * attribute, a disconnect and a timeout map to dedicated errors, and any other status is
     * wrapped through BluetoothErrorSupplier.
     */
    private fun toSidewalkError(e: Throwable): AccessoryError = when (e) {
        is AccessoryError -> e
        is RequestFailedException -> when (e.status) {
            FailCallback.REASON_NULL_ATTRIBUTE -> AccessoryError.MissingCharacteristicError
            FailCallback.REASON_DEVICE_DISCONNECTED -> AccessoryError.DisconnectedError
            FailCallback.REASON_TIMEOUT -> AccessoryError.ReadTimeoutError
            else -> AccessoryError.WrappedError(BluetoothErrorSupplier(e.status))
        }
        is DeviceDisconnectedException -> AccessoryError.DisconnectedError
        is BluetoothDisabledException -> AccessoryError.BluetoothOffError
        is InvalidRequestException -> AccessoryError.WrappedError { e }
        else -> AccessoryError.WrappedError { e }
    }

    /**
     * Suspends until an array of bytes is read.
     */
    suspend fun readAccessoryStream(splitter: ChunkSplitter): ByteArray {
        // Both timestamps are elapsedRealtime in whole seconds. WriteFailedError is raised only
        // when the last write is at most 1 s old; otherwise, or with no recorded message id, the
        // link counts as disconnected.
        if (!isLinkReady()) {
            // Example: a last write at 100 s and a check at 101 s give 1 elapsed second, so
            // WriteFailedError(id) is thrown; at 102 s the result is DisconnectedError. Because
            // both values are truncated to whole seconds, the real gap in the 1-second case can be
            // anywhere from just over 0 s to just under 2 s.
            val messageId = lastWrite.value.messageId.get()
            if (messageId == Int.MIN_VALUE)
                throw AccessoryError.DisconnectedError
            val timestamp = lastWrite.value.timestamp.get()
            val currentTimestamp = SystemClock.elapsedRealtime() / 1_000L
            val elapsedSeconds = (currentTimestamp - timestamp)
            when {
                elapsedSeconds > 1 -> throw AccessoryError.DisconnectedError
                else -> throw AccessoryError.WriteFailedError(messageId)
            }
        }
        rxCharacteristic ?: throw AccessoryError.MissingCharacteristicError
        logger.log(SidewalkLogLevel.DEBUG, "Start reading from accessory.")

        val data = try {
            // The splitter pulls bits from the same channel the notification callback fills,
            // possibly over several payloads. A null group leads to a timeout or disconnect error
            // below.
            splitter.readGroup(SuspendingBitReader(ChannelSource(incomingData)))
        } catch (e: Throwable) { throw toSidewalkError(e) }
        return data
            ?.joinedPayload
            ?.also { value ->
                logger.log(SidewalkLogLevel.DEBUG, "Complete reading ${value.size} bytes: ${value.joinToString("", transform = ByteFormatter)}")
            } ?: when (isLinkReady()) {
                true -> throw AccessoryError.ReadTimeoutError
                else -> throw AccessoryError.DisconnectedError
            }
    }
}
