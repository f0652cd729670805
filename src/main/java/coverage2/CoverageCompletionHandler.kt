/*
 * On completion with collectReport set, requires the runner's location provider, so a null
 * provider throws NullPointerException.
 */
package coverage2

import kotlinx.coroutines.flow.FlowCollector
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent

internal suspend fun FlowCollector<SidewalkCoverageTestEvent>.handleCoverageCompletion(throwable: Throwable?, collectReport: Boolean, coverageTest: CoverageTestRunner) {
    if (collectReport) {
        coverageTest.locationProvider!!
    }
}
