/*
 * Runs a three-argument suspend lambda as an explicit state machine: invoke copies the connection
 * and request into a fresh instance, and invokeSuspend passes that request to the manager's
 * readAccessoryStream. If the read suspends, COROUTINE_SUSPENDED is returned and a later resume
 * lands in state 1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fetch

import ble.SidewalkBleConnection
import app.chunk.ChunkSplitter
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function3

/**
 * Suspend lambda that receives the bytes for a [ChunkSplitter] request through the
 * [SidewalkBleConnection]'s manager.
 */
@Suppress("ClassName")
internal class SuspendBytesLambda(completion: Continuation<Any?>?) : SuspendLambda(3, completion),
    Function3<SidewalkBleConnection?, ChunkSplitter?, Continuation<ByteArray>?, Any?> {
    override operator fun invoke( // from Function3
        p1: SidewalkBleConnection?,
        p2: ChunkSplitter?,
        p3: Continuation<ByteArray>?,
    ): Any? {
        @Suppress("UNCHECKED_CAST")
        val lambda = SuspendBytesLambda(p3 as Continuation<Any?>?)
        lambda.connection = p1
        lambda.request = p2
        return lambda.invokeSuspend(Result.success(Unit))
    }

    /**
     * State 0 means the read hasn't started, and 1 means it is awaiting the read's result.
     */
    var label = 0
    var connection: SidewalkBleConnection? = null
    var request: ChunkSplitter? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        return when (label) {
            0 -> {
                result.getOrThrow()
                val connection = this.connection
                val request = this.request
                this.connection = null
                // The label is set before starting the read so that a resume takes branch 1.
                label = 1
                val value = connection!!.bleManager::readAccessoryStream.startCoroutineUninterceptedOrReturn(request!!, this)
                if (value === suspended) {
                    return suspended
                }
                value
            }
            1 -> {
                // Rethrows a failed read; otherwise the resumed value is returned as the bytes.
                result.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
