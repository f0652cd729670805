/*
 * Decodes the coverage events a device reports into typed results. ResultCollector chooses a
 * layout by event type, reads that event's fields from a bit reader in order, logs them, and wraps
 * them with the event's identifier and times. RX events become SignalResult, TX events become
 * LinkResult, and a missing pong becomes MissingPongResult. ResultCollector has no fields, so the
 * one shared COLLECTOR serves every caller.
 */
package coverage2

import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging

/**
 * Every result carries its identifier and two millisecond timestamps, one counted from the Unix
 * epoch and one from the GPS epoch.
 */
sealed class PingPongResult(
    val identifier: Int,
    val unixTime: Long,
    val gpsTime: Long,
) {
    companion object {
        @JvmField
        val COLLECTOR = ResultCollector()
    }

    class ResultCollector {

        // 315964782 is the offset in seconds between the Unix epoch and the GPS epoch
        suspend fun collect(eventType: Int, reader: SuspendingBitReader, sidewalkLogging: SidewalkLogging): PingPongResult? {
            // Unknown event types return null without reading from the stream.
            return when (eventType) {
                // RX event: a byte whose low nibble is the link type, then SNR and RSSI as signed
                // bytes, then the identifier, the GPS seconds as an Int, and the fine time and
                // power as unsigned bytes.
                3 -> {
                    sidewalkLogging.log(SidewalkLogLevel.INFO, "Coverage Test: receive RX event")
                    // The upper four bits are skipped. Each read consumes the next payload field,
                    // so the reads must keep this order.
                    reader.readBits(4)
                    val linkType = reader.readBits(4)
                    val snr = reader.readByte()
                    val rssi = reader.readByte()
                    val identifier = reader.readUnsignedByte()
                    val gps = reader.readInt()
                    val fine = reader.readUnsignedByte()
                    val power = reader.readUnsignedByte()
                    // Times are in milliseconds. gps counts whole seconds and fine counts 4 ms
                    // steps (0–255, so up to 1020 ms). Example: gps = 1000 and fine = 250 give
                    // gpsTime 1,001,000 and unixTime 315,965,783,000.
                    val unixTime = gps * 1000L + 315964782 * 1000L + fine * 4L
                    // Multiplying by 1000L makes the arithmetic Long, so gps values above about
                    // 2,147,483 seconds do not overflow Int.
                    val gpsTime = gps * 1000L + fine * 4L
                    sidewalkLogging.log(
                        SidewalkLogLevel.DEBUG,
                        "Coverage Test: identifier = $identifier, rssi = $rssi, snr = $snr, timeStamp = $unixTime"
                    )
                    // Arguments are passed in SignalResult's positional order, with rssi before
                    // snr, which is not the order they were read in.
                    return SignalResult(identifier, linkType, rssi, snr, power, unixTime, gpsTime)
                }

                4 -> {
                    sidewalkLogging.log(SidewalkLogLevel.INFO, "Coverage Test: receive TX event")
                    reader.readBits(4)
                    val linkType = reader.readBits(4)
                    // The TX layout differs from RX: output power is a signed byte here, and RSSI
                    // comes unsigned after the fine time.
                    val power = reader.readByte()
                    val identifier = reader.readUnsignedByte()
                    val gps = reader.readInt()
                    val fine = reader.readUnsignedByte()
                    val rssi = reader.readUnsignedByte()
                    val unixTime = gps * 1000L + 315964782 * 1000L + fine * 4L
                    val gpsTime = gps * 1000L + fine * 4L
                    sidewalkLogging.log(
                        SidewalkLogLevel.DEBUG,
                        "Coverage Test: identifier = $identifier, linkType = $linkType, outputPower = $power, timeStamp = $unixTime"
                    )
                    // LinkResult takes power before rssi, which matches the read order.
                    return LinkResult(identifier, linkType, power, rssi, unixTime, gpsTime)
                }

                // A missing pong reads only a one-byte identifier; it has no link type and no
                // times in the stream.
                5 -> {
                    sidewalkLogging.log(SidewalkLogLevel.INFO, "Coverage Test: receive Missing Pong event")
                    val identifier = reader.readUnsignedByte()
                    // A missing pong carries no timestamp, so both times come from the device
                    // clock, truncated to whole seconds.
                    val unixTime = System.currentTimeMillis() / 1000L * 1000L
                    // Example: at 400,000,000,500 ms the unixTime is 400,000,000,000 and the
                    // gpsTime is (400,000,000 − 315,964,782) × 1000 = 84,035,218,000.
                    val gpsTime = (System.currentTimeMillis() / 1000L - 315964782) * 1000L
                    sidewalkLogging.log(SidewalkLogLevel.DEBUG, "Coverage Test: identifier = $identifier, timeStamp = $unixTime")
                    return MissingPongResult(identifier,unixTime,gpsTime)
                }

                else -> null
            }
        }
    }

    /**
     * Result of a TX event; outputPower is signed and rssi is unsigned.
     */
    class LinkResult(
        identifier: Int,
        val linkType: Int,
        val outputPower: Int,
        val rssi: Int,
        unixTime: Long,
        gpsTime: Long
    ) : PingPongResult(identifier, unixTime, gpsTime)

    /**
     * Result of an RX event; rssi and snr are signed and outputPower is unsigned.
     */
    class SignalResult(
        identifier: Int,
        val linkType: Int,
        val rssi: Int,
        val snr: Int,
        val outputPower: Int,
        unixTime: Long,
        gpsTime: Long
    ): PingPongResult(identifier, unixTime, gpsTime)

    /**
     * Result of a missing pong: it holds only the identifier and the times taken from the device
     * clock.
     */
    class MissingPongResult(identifier: Int, unixTime: Long, gpsTime: Long
    ): PingPongResult(identifier, unixTime, gpsTime)

}
