/*
 * Pairs an integer type tag with its raw byte payload.
 */
package app.transport

class DataBlock(
    val type: Int,
    val data: ByteArray
)
