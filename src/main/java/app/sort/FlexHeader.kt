/*
 * Holds a flex header's fields by key and encodes them in key order. It supplies defaults for
 * three keys that may be absent. FlexCodec builds and reads headers through it. fields stays
 * mutable so the auth tag can be added after the cipher inputs are taken.
 */
package app.sort

import app.io.ByteArraySink
import errors2.LinkLayerError

/**
 * A later field with a repeated key replaces the earlier one. Insertion order is kept, and
 * toString prints in that order.
 */
class FlexHeader(keys: List<FlexField>) {
    val fields: MutableMap<Int, FlexField> = LinkedHashMap()

    init {
        keys.forEach { field -> this.fields[field.key] = field }
    }

    /**
     * Fields are written in ascending key order. Built on every read, so a later putAuthTag is
     * included.
     */
    val encoded: ByteArray get() {
        val sink = ByteArraySink()
        // Sorting makes the bytes independent of insertion order, so a received header and the one
        // that was sealed give the same AAD.
        fields.values.sortedBy { it.key }.forEach { field ->
            val bytes = field.encoded
            sink.write(bytes, bytes.size)
        }
        return sink.data
    }

    fun putAuthTag(authTag: ByteArray) {
        fields[FLEX_KEY_AUTH_TAG] = FlexField(FLEX_KEY_AUTH_TAG, authTag)
    }

    /**
     * Falls back to DEFAULT_FIELDS, then throws FlexKeyNotFoundError.
     */
    operator fun get(key: Int): FlexField {
        // Example: a header without ENCR_ENA reads as ENCR_ENA 0, while a header without SRC
        // throws.
        return fields[key] ?: DEFAULT_FIELDS[key] ?: throw LinkLayerError.FlexKeyNotFoundError(key)
    }

    override fun toString(): String {
        val builder = StringBuilder()
        fields.values.forEach { field -> builder.append("$field\n")}
        return builder.toString()
    }

    companion object {
        val DEFAULT_FIELDS = mapOf(
            FLEX_KEY_ENCR_ENA to FlexField.FACTORY.ofByte(FLEX_KEY_ENCR_ENA, 0),
            FLEX_KEY_SEC_REF_COUNTER_VAL to FlexField.FACTORY.ofInt(FLEX_KEY_SEC_REF_COUNTER_VAL, 0),
            FLEX_KEY_SEC_REF to FlexField.FACTORY.ofByte(FLEX_KEY_SEC_REF, 0),
        )
    }
}
