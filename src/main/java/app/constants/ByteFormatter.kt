/*
 * Formats a byte as two uppercase hex digits, unsigned: -1 gives FF.
 */
package app.constants

internal object ByteFormatter : (Byte) -> String {
    override fun invoke(byteValue: Byte): String =
        String.format("%02X", byteValue.toInt() and 0xFF)
}
