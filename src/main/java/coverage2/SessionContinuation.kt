package coverage2

import app.sort.Chunk
import app.sort.FlexCodec
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

internal class SessionContinuation(
    val owner: CoverageTestRunner,
    val completion: Continuation<Any?>?,
) : Continuation<Any?> {

    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    var session: CoverageTestRunner? = null
    var payload: ByteArray? = null
    var pdu: FlexCodec? = null
    var testId: String? = null
    var status: Chunk.SourceChunk? = null

    var result: Any? = null      // outcome handed to resumeWith (value or failure)
    /**
     * The sign bit marks a resumed call so sendTestCommand can tell it from a first call. The low
     * bits still hold the state label.
     */
    var stateBits: Int = 0      // suspend state label; the sign bit marks a resumed call

    /**
     * Restarts sendTestCommand and hands its outcome on to completion.
     */
    override fun resumeWith(outcome: Result<Any?>) {
        result = outcome
        stateBits = stateBits or Int.MIN_VALUE
        suspend { owner.sendTestCommand() }.startCoroutine(Continuation(context) { completion?.resumeWith(it) })
    }
}
