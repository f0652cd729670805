/*
 * Builds and serializes one keyed header field. FlexField holds a key and raw value bytes and
 * encodes them lazily into a compact form in which common value sizes need no length byte. Factory
 * picks the narrowest byte width for an integer before building a field, and FACTORY is a shared
 * instance of it. toString maps the key back to a constant name for logging.
 */
package app.sort

import app.constants.ByteFormatter
import app.io.BitSink
import app.io.ByteArraySink
import encoding.encodeToBytes

class FlexField(val key: Int, val value: ByteArray) {
    // 2-bit size class, 6-bit key, an explicit length byte for other sizes, then the value
    private val encodedValue = lazy {
        val valueSize = value.size
        val sink = ByteArraySink()
        val bitSink = BitSink(sink)
        when (valueSize) {
            (1 shl 0) -> bitSink.writeBits(0, 2)
            (1 shl 1) -> bitSink.writeBits(1, 2)
            (1 shl 2) -> bitSink.writeBits(2, 2)
            else -> bitSink.writeBits(3, 2)
        }
        // Only keys 0 to 63 fit in these 6 bits.
        bitSink.writeBits(key, 6)
        when (valueSize) {
            (1 shl 0), (1 shl 1), (1 shl 2) -> bitSink.emit(value)
            else -> {
                // Only lengths up to 255 fit in this single length byte.
                bitSink.writeByte(valueSize)
                bitSink.emit(value)
            }
        }
        // Pushes any buffered bits into sink before its data is read.
        bitSink.flush()
        sink.data
    }
    val encoded: ByteArray get() = encodedValue.value

    override fun toString(): String {
        val keyName = when (key) {
            FLEX_KEY_DST -> "FLEX_KEY_DST"
            FLEX_KEY_DST_FRMT -> "FLEX_KEY_DST_FRMT"
            FLEX_KEY_ACK_REQ -> "FLEX_KEY_ACK_REQ"
            FLEX_KEY_ENCR_ENA -> "FLEX_KEY_ENCR_ENA"
            FLEX_KEY_AUTH_CODE_SZ -> "FLEX_KEY_AUTH_CODE_SZ"
            FLEX_KEY_RESP_REQ -> "FLEX_KEY_RESP_REQ"
            FLEX_KEY_SEQN_SZ -> "FLEX_KEY_SEQN_SZ"
            FLEX_KEY_SEQN -> "FLEX_KEY_SEQN"
            FLEX_KEY_LINK_FOR_TX -> "FLEX_KEY_LINK_FOR_TX"
            FLEX_KEY_RETRIES -> "FLEX_KEY_RETRIES"
            FLEX_KEY_RSSI -> "FLEX_KEY_RSSI"
            FLEX_KEY_SNR -> "FLEX_KEY_SNR"
            FLEX_KEY_CARRIER_OFFSET -> "FLEX_KEY_CARRIER_OFFSET"
            FLEX_KEY_RX_GCS_TSTAMP -> "FLEX_KEY_RX_GCS_TSTAMP"
            FLEX_SEC_ENABLED -> "FLEX_SEC_ENABLED"
            FLEX_KEY_SRC -> "FLEX_KEY_SRC"
            FLEX_KEY_SRC_FRMT -> "FLEX_KEY_SRC_FRMT"
            FLEX_KEY_PROTOCOL_VER -> "FLEX_KEY_PROTOCOL_VER"
            FLEX_KEY_SUPPRESS_BCAST_ACK -> "FLEX_KEY_SUPPRESS_BCAST_ACK"
            FLEX_KEY_SLEEPY_DEVICE -> "FLEX_KEY_SLEEPY_DEVICE"
            FLEX_KEY_CHANNEL_NUMBER -> "FLEX_KEY_CHANNEL_NUMBER"
            FLEX_KEY_PHY_MODE -> "FLEX_KEY_PHY_MODE"
            FLEX_KEY_NETWORK_CAPABILITY -> "FLEX_KEY_NETWORK_CAPABILITY"
            FLEX_KEY_AVG_NOISE -> "FLEX_KEY_AVG_NOISE"
            FLEX_KEY_RX_TSTAMP_SEC -> "FLEX_KEY_RX_TSTAMP_SEC"
            FLEX_KEY_RX_TSTAMP_NANO_SEC -> "FLEX_KEY_RX_TSTAMP_NANO_SEC"
            FLEX_KEY_SEC_REF -> "FLEX_KEY_SEC_REF"
            FLEX_KEY_SEC_REF_COUNTER_VAL -> "FLEX_KEY_SEC_REF_COUNTER_VAL"
            FLEX_KEY_PROCESSING_DELAY_MS -> "FLEX_KEY_PROCESSING_DELAY_MS"
            FLEX_KEY_SEC_TOPOLOGY -> "FLEX_KEY_SEC_TOPOLOGY"
            FLEX_KEY_NACK_MSG -> "FLEX_KEY_NACK_MSG"
            FLEX_KEY_RF_FRAME_PROTO_VRSN -> "FLEX_KEY_RF_FRAME_PROTO_VRSN"
            FLEX_KEY_LL_SEQ_NUM -> "FLEX_KEY_LL_SEQ_NUM"
            FLEX_KEY_PASS_THROUGH_PLD -> "FLEX_KEY_PASS_THROUGH_PLD"
            FLEX_KEY_AUTH_TAG -> "FLEX_KEY_AUTH_TAG"
            FLEX_KEY_RX_WINDOW_INTERVAL -> "FLEX_KEY_RX_WINDOW_INTERVAL"
            FLEX_KEY_BCN_TIME -> "FLEX_KEY_BCN_TIME"
            FLEX_KEY_INNER_SRC_FRMT -> "FLEX_KEY_INNER_SRC_FRMT"
            FLEX_KEY_INNER_SRC -> "FLEX_KEY_INNER_SRC"
            FLEX_KEY_DEVICE_PROFILE_ID -> "FLEX_KEY_DEVICE_PROFILE_ID"
            FLEX_KEY_INNER_DST_FRMT -> "FLEX_KEY_INNER_DST_FRMT"
            FLEX_KEY_INNER_DST -> "FLEX_KEY_INNER_DST"
            FLEX_KEY_IS_DATA_ASL_FORMATTED -> "FLEX_KEY_IS_DATA_ASL_FORMATTED"

            else -> "Unknown"
        }
        // Prints the key as at least two lowercase hex digits, then its constant name or Unknown,
        // then the value bytes mapped through ByteFormatter with no separator.
        return "%02x".format(key).let { "($it) $keyName: ${(value.joinToString("", transform = ByteFormatter))}" }
    }

    class Factory {
        fun ofBytes(key: Int, data: ByteArray) = FlexField(key, data)
        /**
         * Picks the narrowest width that keeps the top two bits of the first byte clear. Values up
         * to 0x3f take one byte, up to 0x3fff two, up to 0x3fffff three (encodeToBytes with its
         * first byte dropped), and up to 0x3fffffff four; anything larger takes five bytes with a
         * leading zero. Example: 100 exceeds 0x3f, so it goes through writeShort as two bytes.
         * Negative values take the one-byte branch and keep only their low 8 bits.
         */
        fun ofVarInt(key: Int, value: Int) = if (value <= 0x3f) ofByte(key, value) else if (value <= 0x3fff) {
            val data = ByteArraySink()
            val bitSink = BitSink(data)
            bitSink.writeShort(value)
            bitSink.flush()
            FlexField(key, data.data)
        } else if (value <= 0x3fffff) ofBytes(key, encodeToBytes(value).copyOfRange(1, 4)) else if (value <= 0x3fffffff) ofInt(key, value) else ofBytes(key, byteArrayOf(0) + encodeToBytes(value))

        fun ofByte(key: Int, value: Int): FlexField {
            return FlexField(key, byteArrayOf(value.toByte()))
        }

        fun ofInt(key: Int, value: Int): FlexField {
            return FlexField(key, encodeToBytes(value))
        }
    }

    companion object {
        /**
         * JvmField exposes FACTORY to Java callers as a static field rather than through a getter.
         */
        @JvmField
        val FACTORY = Factory()
    }

}
