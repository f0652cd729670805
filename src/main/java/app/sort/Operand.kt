/*
 * Tags a byte array with a type code: 0 for plain and 1 for encoded.
 */
package app.sort

sealed class Operand(val type: Int, val data: ByteArray) {
    class PlainOperand(dst: ByteArray) : Operand(0, dst)
    class EncodedOperand(dst: ByteArray) : Operand(1, dst)
}
