/*
 * Collects each written prefix into data by copying and appending; flush does nothing.
 */
package app.io

class ByteArraySink : ByteSink {
    var data = ByteArray(0)

    override fun write(buffer: ByteArray, count: Int) {
        data += buffer.copyOfRange(0, count)
    }

    override fun flush() {
    }
}
