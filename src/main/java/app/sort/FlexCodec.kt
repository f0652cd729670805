/*
 * Builds and parses flex frames, the link layer around ASL data. encodeSecurely fills a header
 * with DST, SRC, the current epoch second as security counter and the next sequence number, seals
 * the content, then adds the tag. encodeFlex writes an unsealed frame that can carry caller
 * fields. On receipt, parseFlexHeader reads the header and leaves the source at the payload.
 * decodeFlex then reads the rest of that same source, opens it, and checks per-source sequence
 * numbers. Failures surface as LinkLayerErrors.
 */
package app.sort

import android.content.Context
import app.auth.AuthMaterialRepository
import app.constants.ByteFormatter
import app.constants.SequenceNumberGenerator
import app.gps.TimeSource
import app.io.ByteArraySource
import app.io.SuspendingBitReader
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import crypto.AesGcmCipher
import crypto.cmac
import crypto.deriveCounterKey
import crypto.deriveGcmKey
import errors2.LinkLayerError

/**
 * Flex link layer: builds and reads flex frames, and seals their payload with AES/GCM under keys
 * derived from the master key.
 *
 * For a sealed frame the GCM key is deriveGcmKey(masterKey, SEC_REF_COUNTER_VAL), the AAD is the
 * encoded header without its AUTH_TAG field, the IV is the first 12 bytes of the CMAC of that AAD
 * under deriveCounterKey(masterKey), and the 4-byte tag goes to AUTH_TAG.
 */
class FlexCodec(
    context: Context,
    authMaterialsSyncer: AuthMaterialRepository,
    private val logger: SidewalkLogging,
) {
    /**
     * Link layer sequence numbers, written to FLEX_KEY_LL_SEQ_NUM.
     */
    val sequenceNumber = SequenceNumberGenerator(SequenceNumberGenerator.WIDE_RANGE)

    // Recent link layer sequence numbers of each source, keyed by the SRC bytes in hex.
    private val sequenceCheckers = mutableMapOf<String, SequenceChecker>()

    /**
     * Seals content for the destination in operand, coming from source.
     */
    fun encodeSecurely(
        path: String,
        source: Chunk,
        operand: Operand,
        mode: Mode,
        sharedSecret: ByteArray,
        content: ByteArray,
    ): ByteArray {
        try {
            // The counter is epoch seconds truncated to Int, read back as unsigned 32 bits by
            // cipherInputs. The source chunk's index becomes SRC_FRMT, and the operand's type
            // becomes DST_FRMT.
            val header = FlexHeader(
                listOf(
                    FlexField.FACTORY.ofBytes(FLEX_KEY_DST, operand.data),
                    FlexField.FACTORY.ofByte(FLEX_KEY_DST_FRMT, operand.type),
                    FlexField.FACTORY.ofByte(FLEX_KEY_ENCR_ENA, 1),
                    FlexField.FACTORY.ofBytes(FLEX_KEY_SRC, source.bytes),
                    FlexField.FACTORY.ofByte(FLEX_KEY_SRC_FRMT, source.index),
                    FlexField.FACTORY.ofInt(FLEX_KEY_SEC_REF_COUNTER_VAL, TimeSource.clock.epochSeconds().toInt()),
                    FlexField.FACTORY.ofVarInt(FLEX_KEY_LL_SEQ_NUM, sequenceNumber.nextId()),
                    FlexField.FACTORY.ofByte(FLEX_KEY_IS_DATA_ASL_FORMATTED, 1),
                )
            )
            // The inputs are taken before AUTH_TAG exists. Because cipherInputs drops that field,
            // decodeFlex derives the same key, IV and AAD from the received header that does carry
            // it.
            val (key, iv, aad) = cipherInputs(header, sharedSecret)
            val (cipherText, authTag) = AesGcmCipher().encrypt(key, iv, aad, content)
            // The tag is added after sealing and before encoding, since encoded is rebuilt on
            // every read of the header.
            header.putAuthTag(authTag)
            val frame = Frame(header, cipherText)
            logger.log(SidewalkLogLevel.DEBUG, "[FlexCodec.encodeSecurely] path=$path, mode=${mode.code}, $frame")
            return frame.encoded
        } catch (e: Throwable) {
            throw LinkLayerError.EncodeFailedError { e }
        }
    }

    /**
     * Builds a frame with a plain payload; signature, when given, becomes the AUTH_TAG field. A
     * field in fields replaces one with the same key built here.
     */
    fun encodeFlex(
        src: FlexSource,
        dst: FlexDestination,
        signature: ByteArray?,
        payload: ByteArray,
        vararg fields: FlexField,
    ): ByteArray {
        try {
            // listOfNotNull drops a null signature. The caller's fields are appended last, which
            // is why they win over a built field with the same key.
            val header = FlexHeader(
                listOfNotNull(
                    FlexField.FACTORY.ofBytes(FLEX_KEY_DST, dst.bytes),
                    FlexField.FACTORY.ofByte(FLEX_KEY_DST_FRMT, dst.format),
                    FlexField.FACTORY.ofBytes(FLEX_KEY_SRC, src.bytes),
                    FlexField.FACTORY.ofByte(FLEX_KEY_SRC_FRMT, src.format),
                    signature?.let { FlexField.FACTORY.ofBytes(FLEX_KEY_AUTH_TAG, it) },
                ) + fields
            )
            // The payload goes into the frame unsealed, and no security counter or sequence number
            // is added here.
            return Frame(header, payload).encoded
        } catch (e: Throwable) {
            throw LinkLayerError.EncodeFailedError { e }
        }
    }

    /**
     * Reads the header length byte and the header, leaving src at the payload.
     */
    suspend fun parseFlexHeader(src: ByteArraySource): FlexHeader {
        try {
            val reader = SuspendingBitReader(src)
            // The first byte gives the header length in bytes, so a header holds at most 255
            // bytes.
            val header = reader.readByteArray(reader.readUnsignedByte())
            val fields = mutableListOf<FlexField>()
            var index = 0
            while (index < header.size) {
                // Each field starts with one byte: two size-class bits, then a six-bit key.
                // Example: 0xA3 is class 2, key 35, with a 4-byte value. 0xC1 is class 3, key 1,
                // and the next byte gives its length.
                val sizeClass = header[index].toInt() shr 6 and 0x3
                val key = header[index].toInt() and 0x3F
                index++
                // Size classes 0, 1 and 2 mean 1, 2 and 4 bytes; class 3 has a length byte.
                val size = when (sizeClass) {
                    0, 1, 2 -> 1 shl sizeClass
                    else -> header[index++].toInt() and 0xFF
                }
                // A declared size running past the header is rejected. A class-3 field missing its
                // length byte fails on the array read instead. Both become DecodeError.
                if (index + size > header.size) {
                    throw IllegalArgumentException("Flex field $key overruns the header")
                }
                fields += FlexField(key, header.copyOfRange(index, index + size))
                index += size
            }
            return FlexHeader(fields)
        } catch (e: LinkLayerError) {
            throw e
        } catch (e: Throwable) {
            throw LinkLayerError.DecodeError { e }
        }
    }

    /**
     * Opens the rest of src, the sealed payload of header, and returns the plain bytes. A link
     * layer sequence number already seen from the same SRC is rejected after the tag checks out.
     */
    suspend fun decodeFlex(src: ByteArraySource, header: FlexHeader, masterKey: ByteArray): ByteArray {
        val cipherText = readRemaining(src)
        // The field is read straight from fields, so a missing tag has no default.
        val authTag = header.fields[FLEX_KEY_AUTH_TAG]?.value
            ?: throw LinkLayerError.DecryptFailedError { IllegalArgumentException("No auth tag") }
        val plainText = try {
            val (key, iv, aad) = cipherInputs(header, masterKey)
            AesGcmCipher().decrypt(key, iv, aad, cipherText, authTag)
        } catch (e: Throwable) {
            throw LinkLayerError.DecryptFailedError { e }
        }
        // Checkers are keyed by the SRC bytes as hex, so each sender keeps its own history. A
        // header without SRC throws FlexKeyNotFoundError here, after decryption.
        val source = header[FLEX_KEY_SRC].value.joinToString("", transform = ByteFormatter)
        // The map lock covers only get-or-create. Each checker is then locked on its own, so
        // checks for different senders do not wait on each other.
        val checker = synchronized(sequenceCheckers) {
            sequenceCheckers.getOrPut(source) { SequenceChecker(logger) }
        }
        // The check runs only after the tag is verified, so only frames that opened correctly
        // reach the sequence history. A failed check is rethrown from its result.
        synchronized(checker) { checker.checkSequenceNumber(header) }.getOrThrow()
        return plainText
    }

    /**
     * Reads a whole frame. With a null masterKey the payload is returned as it is.
     */
    suspend fun decodeFlex(src: ByteArraySource, masterKey: ByteArray?): Frame {
        val header = parseFlexHeader(src)
        val payload = if (masterKey == null) readRemaining(src) else decodeFlex(src, header, masterKey)
        return Frame(header, payload)
    }

    private suspend fun readRemaining(src: ByteArraySource): ByteArray =
        try {
            SuspendingBitReader(src).readByteArray(src.available())
        } catch (e: Throwable) {
            throw LinkLayerError.DecodeError { e }
        }

    // GCM key, IV and AAD of a sealed frame, from its header without the tag.
    private fun cipherInputs(header: FlexHeader, masterKey: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        // Encoding the filtered copy sorts fields by key, so the field order of a received header
        // does not change the AAD.
        val aad = FlexHeader(header.fields.values.filter { it.key != FLEX_KEY_AUTH_TAG }).encoded
        // The counter is read as a varint and masked to an unsigned 32-bit value. A header without
        // the field uses the default of 0.
        val counter = decodeVarInt(header[FLEX_KEY_SEC_REF_COUNTER_VAL].value).toLong() and 0xFFFFFFFFL
        val iv = cmac(deriveCounterKey(masterKey), aad).copyOfRange(0, 12)
        return Triple(deriveGcmKey(masterKey, counter), iv, aad)
    }
}
