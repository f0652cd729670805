/*
 * Turns a failure from registering a SidewalkConnection into a SidewalkError, logs it at ERROR
 * level through the client's internal logger, and emits it to the given collector as a
 * RegisterResult.Failure value.
 */
package sidewalk

import app.constants.toSidewalkError
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.result.RegisterResult
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionName", "UNUSED_PARAMETER")
internal class ConnectionRegisterErrorHandler(
    private val client: SidewalkSdk,
) {
    suspend fun handle(
        collector: FlowCollector<RegisterResult>,
        throwable: Throwable
    ) {
        val error = throwable.toSidewalkError()
        client.internalLogger.log(SidewalkLogLevel.ERROR, "register(SidewalkConnection) failed, error=$error")
        collector.emit(RegisterResult.Failure(error))
    }
}
