/*
 * Builds a cold flow that, when collected, registers an existing connection through its secure
 * communicator and emits one Success holding the wireless device id and Sidewalk id that register
 * returns.
 */
package sidewalk

import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.result.RegisterResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import fetch.RegistrationService
import fetch.SidewalkRegistrar

@Suppress("FunctionName", "UNUSED_PARAMETER")
internal fun connectionRegisterFlow(
    connection: SidewalkConnection,
    registrar: SidewalkRegistrar,
    client: SidewalkSdk,
    registrationService: RegistrationService
): Flow<RegisterResult> =
    flow {
        // The cast requires a SidewalkConnectionImpl, and nothing here catches exceptions, so a
        // failed cast or register call reaches the collector.
        val (wirelessDeviceId, sidewalkId) = (connection as SidewalkConnectionImpl).secureCommunicator.register(
            registrar,
            client.deregisterStrategy,
            registrationService
        )
    emit(RegisterResult.Success(wirelessDeviceId, sidewalkId))
}
