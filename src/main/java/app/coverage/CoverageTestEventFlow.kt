/*
 * Wraps an upstream flow of coverage test events so that each event reaches the downstream
 * collector as a Success result, logged at INFO first. Collecting this flow collects the upstream
 * through a private adapter, so nothing runs until collection and upstream exceptions propagate
 * uncaught.
 */
package app.coverage

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CoverageTestEventFlow(
    private val upstream: Flow<SidewalkCoverageTestEvent>,
    private val repository: SidewalkSession
) : Flow<SidewalkResult<SidewalkCoverageTestEvent>> {

    override suspend fun collect(
        collector: FlowCollector<SidewalkResult<SidewalkCoverageTestEvent>>
    ) {
        upstream.collect(
            CoverageTestEventFlowCollector(collector, repository)
        )
    }

    private class CoverageTestEventFlowCollector(
        private val downstream: FlowCollector<SidewalkResult<SidewalkCoverageTestEvent>>,
        private val repository: SidewalkSession
    ) : FlowCollector<SidewalkCoverageTestEvent> {

        override suspend fun emit(event: SidewalkCoverageTestEvent) {
            repository.logger.log(
                SidewalkLogLevel.INFO,
                "Coverage Test: Post event: $event"
            )

            // Events are only ever wrapped as Success here; errors leave this flow as exceptions.
            downstream.emit(
                SidewalkResult.Success(event)
            )
        }
    }
}
