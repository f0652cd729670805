/*
 * Runs one coverage test as an event producer. It first throws a CoverageTestError for an OOBE
 * beacon, a link that is not ready or out-of-range timing, before anything is sent. It then stores
 * the ping/pong flag, fetches a session ID and sends TestStart. The ping/pong phase runs inside
 * coroutineScope, so the collecting step, test command and report come only after that phase ends.
 */
package coverage2

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import errors2.CoverageTestError
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope

internal suspend fun ProducerScope<SidewalkCoverageTestEvent>.produceCoverageTest(coverageTest: CoverageTestRunner, interval: Int, duration: Int , detailedPingPong: Boolean, collectReport: Boolean) {
    if (coverageTest.rawBeacon.isOobe()) throw CoverageTestError.DeviceNotRegisteredError

    val adapter = coverageTest.bleConnection.bleManager
    if (!adapter.isLinkReady()) throw CoverageTestError.DeviceDisconnectedError
    
    // validate inputs
    if(interval < 5 || interval >= 1 shl 14 || duration < interval || duration >= 1 shl 16) {
        // Accepted ranges are interval 5 to 16383 and duration from interval to 65535; for
        // example, interval 10 with duration 8 is rejected.
        throw CoverageTestError.UnsupportedInputError
    }

    // set flags to enable/disable detailed ping/pong report
    coverageTest.detailedPingPong = detailedPingPong

    coverageTest.logger.log(SidewalkLogLevel.INFO, "Coverage Test: Test start with duration = $duration, interval = $interval, detailed ping/pong = $detailedPingPong")
    
    // Save test ID
    val testId = coverageTest.fetchSessionId(interval, duration, detailedPingPong, collectReport)
    send(SidewalkCoverageTestEvent.TestStart(duration))
    // Waits for PingPongPhase.run and any coroutines it starts, so CollectingReport follows only
    // after observation ends.
    coroutineScope {
        PingPongPhase(coverageTest, testId, this@produceCoverageTest, collectReport, duration).run(this)
    }
    send(SidewalkCoverageTestEvent.CollectingReport)
    coverageTest.sendTestCommand()

    // The report is tied to the session ID that was fetched before TestStart.
    coverageTest.emitTestReport(testSessionId = testId, collectReport, this)
}
