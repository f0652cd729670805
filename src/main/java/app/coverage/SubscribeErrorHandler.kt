/*
 * Turns an error raised while collecting session messages into a secure communication error and
 * throws it. A failed decrypt first deletes the endpoint's stored bytes from the key manager and
 * becomes a Step20 error. Duplicate link or sequence numbers stop the session, then become a
 * Step16 error. Every other error becomes a Step16 error directly. In both Step16 cases the
 * original is converted with toAccessoryError.
 */
package app.coverage

import app.constants.toAccessoryError
import com.amazon.sidewalk.message.SidewalkMessage
import errors2.LinkLayerError
import errors2.SecureCommunicationError.SecureCommunicationStep16Error
import errors2.SecureCommunicationError.SecureCommunicationStep20Error
import errors2.SequenceError
import kotlinx.coroutines.flow.FlowCollector

internal class SubscribeErrorHandler(
    private val repository: SidewalkSession
) {

    suspend operator fun invoke(
        collector: FlowCollector<SidewalkMessage>,
        throwable: Throwable
    ) {
        // Every branch throws, so nothing is emitted. Callers see the mapped error, not the
        // original.
        when (throwable) {
            is LinkLayerError.DecryptFailedError -> {
                // If this delete throws, that exception escapes in place of the Step20 error.
                repository.keyManager.deleteBytes(repository.endpointId)
                // The decrypt error is passed as it is, not through toAccessoryError as in the
                // other branches.
                throw SecureCommunicationStep20Error { throwable }
            }

            is LinkLayerError.DuplicateLinkSequenceError,
            is SequenceError.DuplicateSequenceError -> {
                // The session is stopped before rethrowing on duplicate sequences.
                repository.stopSession()

                throw SecureCommunicationStep16Error {
                    throwable.toAccessoryError()
                }
            }

            else -> {
                throw SecureCommunicationStep16Error {
                    throwable.toAccessoryError()
                }
            }
        }
    }
}
