package coverage2

import app.sort.Chunk
import app.sort.FlexCodec
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class SessionContinuation(
    val owner: CoverageTestRunner,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var session: CoverageTestRunner? = null
    var payload: ByteArray? = null
    var pdu: FlexCodec? = null
    var testId: String? = null
    var status: Chunk.SourceChunk? = null

    var result: Any? = null      // outcome handed to invokeSuspend (value or failure)
    /**
     * The sign bit marks a resumed call so sendTestCommand can tell it from a first call. The low
     * bits still hold the state label.
     */
    var stateBits: Int = 0      // suspend state label; the sign bit marks a resumed call

    override fun invokeSuspend(outcome: Result<Any?>): Any? {
        result = outcome
        stateBits = stateBits or Int.MIN_VALUE
        return owner.sendTestCommand(this)
    }
}
