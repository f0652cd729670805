/*
 * Checks how ScanCallback turns a scan result into a ScannedDevice's raw beacon. It reads the
 * fields that follow the two-byte service id, and it throws a BeaconParseError wrapping the cause
 * when manufacturer data is missing, the id is wrong, or the bytes run short.
 */
package app.scan

import android.bluetooth.BluetoothAdapter
import com.amazon.sidewalk.SidewalkLogging
import errors2.AccessoryError
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconParserTest {
    private val parser = ScanCallback(SidewalkLogging { _, _ -> }, {}, {})

    private fun parse(manufacturerData: ByteArray?): ScannedDevice {
        // Builds the advertising data as AD structures: a 16-bit service UUID list (length 3, type
        // 3), then, if data is given, the manufacturer data prefixed by its length (size + 1 to
        // count the type byte) and type 0xFF.
        val ad = byteArrayOf(3, 3, 0x03, 0xFE.toByte()) +
            (manufacturerData?.let { byteArrayOf((it.size + 1).toByte(), 0xFF.toByte()) + it } ?: ByteArray(0))
        // parseFromBytes is reached through reflection and invoked as a static method with a null
        // receiver.
        val record = ScanRecord::class.java.getDeclaredMethod("parseFromBytes", ByteArray::class.java)
            .apply { isAccessible = true }.invoke(null, ad) as ScanRecord
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        return parser.toScannedDevice(ScanResult(device, record, -50, 0))
    }

    @Test
    fun readsBeaconFieldsAfterTheServiceId() {
        // After the service id 0x03 0xFE come two header bytes, then 7 as flags, 2 as frame
        // indicator, 0x0A 0x0B as txId "0A0B" and 0x55 as the payload.
        val beacon = parse(byteArrayOf(0x03, 0xFE.toByte(), 0x14, 0x92.toByte(), 7, 2, 0x0A, 0x0B, 0x55)).rawBeacon
        assertEquals("ASL", beacon.advFormatVersion.name)
        assertEquals(1, beacon.deviceMode)
        assertEquals(2, beacon.frameIndicator)
        assertEquals(7, beacon.flags)
        assertEquals("0A0B", beacon.txId)
        assertEquals(listOf<Byte>(0x55), beacon.specificPayload?.toList())
    }

    @Test
    fun rejectsMissingDataWrongIdAndShortBeacon() {
        val missing = assertThrows(AccessoryError.BeaconParseError::class.java) { parse(null) }
        assertEquals("No Manufacturer Specific Data", missing.cause?.message)
        // Bytes 0x1A 0x00 are reported as 001A, so the service id is read low byte first.
        val wrongId = assertThrows(AccessoryError.BeaconParseError::class.java) { parse(byteArrayOf(0x1A, 0, 0x14, 0x12, 0, 0)) }
        assertEquals("Invalid Service UUID: 001A", wrongId.cause?.message)
        // Only one of the two txId bytes is present, so the read runs past the end.
        val short = assertThrows(AccessoryError.BeaconParseError::class.java) { parse(byteArrayOf(0x03, 0xFE.toByte(), 0x14, 0x12, 0, 4, 1)) }
        assertTrue(short.cause is IndexOutOfBoundsException)
    }
}
