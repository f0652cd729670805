/*
 * Byte values for the SRC and DST fields of a flex frame. Addresses holds the fixed app and cloud
 * addresses. FlexSource and FlexDestination pair address or device id bytes with the format code
 * that encodeFlex writes beside them.
 */
package app.sort

import app.delim.DelimiterBytes

/**
 * One-byte flex addresses of the parties that are not devices.
 */
object Addresses {
    val APP: ByteArray = DelimiterBytes.apostrophe
    val CLOUD: ByteArray = DelimiterBytes.doubleQuote
}

/**
 * The SRC of a flex frame; format goes to FLEX_KEY_SRC_FRMT: 0 for an address, 1 for a device id.
 */
sealed class FlexSource(val format: Int, val bytes: ByteArray) {
    class Address(address: ByteArray) : FlexSource(0, address)
}

/**
 * The DST of a flex frame; format goes to FLEX_KEY_DST_FRMT, with the same values as Operand.type.
 */
sealed class FlexDestination(val format: Int, val bytes: ByteArray) {
    class Address(address: ByteArray) : FlexDestination(0, address)
    class Device(id: ByteArray) : FlexDestination(1, id)
}
