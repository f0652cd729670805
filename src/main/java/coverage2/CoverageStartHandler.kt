/*
 * Before a coverage test starts, requires a location provider when a report will be collected; in
 * every other case it does nothing and emits no event.
 */
package coverage2

import kotlinx.coroutines.flow.FlowCollector
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent

internal suspend fun FlowCollector<SidewalkCoverageTestEvent>.handleCoverageStart(collectReport: Boolean, coverageTest: CoverageTestRunner) {
    if (collectReport) {
        // Throws NullPointerException when a report is requested without a locationProvider.
        coverageTest.locationProvider!!
    }
}
