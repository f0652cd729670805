package app.constants

import java.util.UUID
import java.util.concurrent.TimeUnit

object AlexaUuids {
    val shortServiceUuid: UUID = UUID.fromString("0000FE03-0000-1000-8000-00805F9B34FB")
    val writeCharacteristicUuid: UUID = UUID.fromString("B32E83C0-FECE-47C1-9015-53B7E7F0D2FE")
    val readCharacteristicUuid: UUID = UUID.fromString("74F996C9-7D6C-4D58-9232-0427AB61C53C")
    private val clientConfigUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    /**
     * Both timeouts are 10 000 ms and the poll interval is 1 000 ms, so about ten polls fit in one
     * timeout.
     */
    val connectTimeoutMillis = TimeUnit.SECONDS.toMillis(10L)

    val responseTimeoutMillis = TimeUnit.SECONDS.toMillis(10L)

    val pollIntervalMillis = TimeUnit.SECONDS.toMillis(1L)

    /** Default window for a scan that looks for one device, as long as a connect attempt. */
    val SCAN_TIMEOUT_MS_DEFAULT = connectTimeoutMillis
}
