/*
 * Fetches bytes, passing the timeout on, from the table's "default" entry, and throws
 * NoSuchElementException unless that entry is a DelayedSource.
 */
package app.flow

class ByteReader(val lut: LookupTable) {
    suspend fun readBytes(timeoutMs: Long): ByteArray =
        when (val emitter = lut.entries["default"]) {
            is DelayedSource<*> -> emitter.fetchAt(timeoutMs) as ByteArray
            else -> throw NoSuchElementException("No default emitter provided")
        }
}
