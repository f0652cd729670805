/*
 * Turns a coverage-test failure into a Failure result for the collector, after first purging the
 * endpoint's stored key when the throwable is an accessory disconnect or write failure.
 */
package app.coverage

import app.constants.toSidewalkError
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.result.SidewalkResult
import errors2.AccessoryError
import kotlinx.coroutines.flow.FlowCollector

// Coverage Test specific error handling
internal class CoverageErrorHandler(
    private val repository: SidewalkSession
) {

    suspend operator fun invoke(
        collector: FlowCollector<SidewalkResult<SidewalkCoverageTestEvent>>,
        throwable: Throwable
    ) {

        if (throwable is AccessoryError.DisconnectedError ||
            throwable is AccessoryError.WriteFailedError
        ) {
            // A failed purge is only logged at DEBUG, so the Failure result below is still
            // emitted.
            runCatching {
                // Purge the stored key for this endpoint
                repository.keyManager.deleteBytes(repository.endpointId)
            }.onFailure {
                repository.logger.log(
                    SidewalkLogLevel.DEBUG,
                    "Coverage Test: purge key failed"
                )
            }
        }

        collector.emit(
            SidewalkResult.Failure(
                throwable.toSidewalkError()
            )
        )

        // Logging happens after the emit and converts the throwable again instead of reusing the
        // emitted error.
        repository.logger.log(
            SidewalkLogLevel.INFO,
            "Coverage Test: Post failure event: ${throwable.toSidewalkError()}"
        )
    }
}
