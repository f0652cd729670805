/*
 * Maps the string keys that NameSupplier objects produce to event sinks, and rebuilds those same
 * strings from destination bytes to find a sink.
 */
package app.flow

import app.constants.ByteFormatter
import app.delim.CommandClass

class LookupTable(vararg entries: Pair<NameSupplier, EventSink>) {
    /**
     * Each supplier is called once at construction; if two produce the same key, associate keeps
     * the later pair.
     */
    val entries: Map<String, EventSink> =
        entries.associate { (key, action) -> key() to action }

    fun lookup(dst: ByteArray): EventSink? =
        entries[dst.joinToString("", transform = ByteFormatter)]

    /**
     * Must build the same string as CommandKey.
     */
    fun lookupCommand(dst: ByteArray): EventSink? =
        entries[(dst + CommandClass.Metrics.code.toByte()).joinToString(
            "",
            transform = ByteFormatter
        )]

    /**
     * Keys take the form formatted dst, colon, hex command class code, colon, unpadded hex command
     * id.
     */
    fun lookupIndexed(dst: ByteArray, commandId: Int): EventSink? =
        entries[SequencedKey(dst, commandId)()]
}
