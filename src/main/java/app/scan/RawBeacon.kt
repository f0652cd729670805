/*
 * Holds the decoded fields of one advertisement beacon, with predicates over deviceMode,
 * messageType and frameIndicator. It is a plain class with hand-written equality. The protocol is
 * compared by its name, and the payload by the string ByteFormatter builds from its bytes rather
 * than by array identity.
 */
package app.scan

import app.constants.ByteFormatter
import java.util.Objects

class RawBeacon(
    val advFormatVersion: ProtocolName,
    val messageType: Int,
    val batteryLevel: Int,
    val deviceMode: Int,
    val flags: Int,
    val frameIndicator: Int,
    val txId: String,
    val specificPayload: ByteArray
) {
    fun isOobe(): Boolean = deviceMode == 1
    /**
     * True unless the beacon is OOBE with messageType 4; for example, deviceMode 1 with
     * messageType 3 gives true, and deviceMode 0 gives true for any type.
     */
    fun isNotStandardType(): Boolean = !isOobe() || messageType != 4
    fun hasNoFrameIndicator(): Boolean = frameIndicator == 0

    override fun equals(other: Any?): Boolean {
        return other is RawBeacon &&
                other.advFormatVersion.name == advFormatVersion.name &&
                other.messageType == messageType &&
                other.batteryLevel == batteryLevel &&
                other.deviceMode == deviceMode &&
                other.flags == flags &&
                other.frameIndicator == frameIndicator &&
                other.txId == txId &&
                other.specificPayload.joinToString("", transform = ByteFormatter) ==
                specificPayload.joinToString("", transform = ByteFormatter)
    }

    override fun hashCode(): Int {
        return Objects.hash(
            advFormatVersion.name,
            messageType,
            batteryLevel,
            deviceMode,
            flags,
            frameIndicator,
            txId,
            specificPayload.joinToString("", transform = ByteFormatter)
        )
    }
}
