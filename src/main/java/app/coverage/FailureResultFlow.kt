/*
 * Emits one Failure result converted from the stored cause each time it is invoked, delivering a
 * fixed error as a coverage-test result.
 */
package app.coverage

import app.constants.toSidewalkError
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

class FailureResultFlow(
    private val cause: Throwable
) {

    suspend operator fun invoke(

        collector: FlowCollector<SidewalkResult<SidewalkCoverageTestEvent>>
    ) {
        collector.emit(
            SidewalkResult.Failure(
                cause.toSidewalkError()
            )
        )
    }
}
