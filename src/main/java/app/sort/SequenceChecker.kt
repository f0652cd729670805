/*
 * Rejects a header whose link-layer sequence number is already held in a BoundedQueue; the
 * secondary constructor builds that queue as BoundedQueue(5).
 */
package app.sort

import app.constants.BoundedQueue
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import errors2.LinkLayerError

internal class SequenceChecker(private val sequenceNumbers: BoundedQueue<Int>, private val logger: SidewalkLogging) {
    constructor(logging: SidewalkLogging) : this(BoundedQueue(5), logging)

    fun checkSequenceNumber(header: FlexHeader): Result<Boolean> {
        // Skips the check and succeeds with true when the sequence key is in neither the header's
        // fields nor DEFAULT_FIELDS.
        if (!((FLEX_KEY_LL_SEQ_NUM in header.fields) or (FLEX_KEY_LL_SEQ_NUM in FlexHeader.DEFAULT_FIELDS))) {
            return Result.success(true)
        }

        val sequenceNumber = decodeVarInt(header[FLEX_KEY_LL_SEQ_NUM].value)
        if (sequenceNumbers.any { it == sequenceNumber }) {
            logger.log(SidewalkLogLevel.ERROR, "Duplicate link layer sequence number: $sequenceNumber")
            return Result.failure(LinkLayerError.DuplicateLinkSequenceError(sequenceNumber))
        }
        // A number not yet seen is added, and the result of add becomes the success value.
        return Result.success(sequenceNumbers.add(sequenceNumber))
    }
}
