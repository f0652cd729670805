/*
 * Sets the session's coverage-test flag to false; the collector and throwable are accepted but
 * never used.
 */
package app.coverage

import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.FlowCollector

internal class ClearTestRunningHandler(
    private val repository: SidewalkSession
) {

    suspend operator fun invoke(
        collector: FlowCollector<SidewalkResult<SidewalkCoverageTestEvent>>,
        throwable: Throwable?
    ) {
        // Reverses what MarkTestRunningAction sets to true.
        repository.coverageTestLock.set(false)
    }
}
