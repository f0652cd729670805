/*
 * Sets the session's coverage-test flag to true on invoke, ignoring the collector;
 * ClearTestRunningHandler resets it.
 */
package app.coverage

import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MarkTestRunningAction(
    private val repository: SidewalkSession
) {

    suspend operator fun invoke(
        collector: FlowCollector<SidewalkCoverageTestEvent>
    ) {
        repository.coverageTestLock.set(true)
    }
}
