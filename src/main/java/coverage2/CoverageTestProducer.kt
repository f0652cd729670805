package coverage2

import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import errors2.CoverageTestError
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope

private suspend fun ProducerScope<SidewalkCoverageTestEvent>.produceCoverageTest(coveragTest: CoverageTestRunner, interval: Int, duration: Int , detailedPingPong: Boolean, collectReport: Boolean) {
    val sidewalk = coveragTest.rawBeacon
    // Checked before the adapter, so an unregistered device reports this error even when
    // disconnected.
    if (!sidewalk.isReady()) throw CoverageTestError.DeviceNotRegisteredError.instance

    val adapter = coveragTest.bluetooth.adapter
    if (!adapter.isReady()) throw CoverageTestError.DeviceDisconnectedError.instance
    
    // validate inputs
    if(interval < 5 || interval >= 1 shl 14 || duration < interval || duration >= 1 shl 16) {
        // Allowed: interval 5..16383, duration interval..65535; interval 10 with duration 5 is
        // rejected.
        throw CoverageTestError.UnsupportedInputError.instance
    }

    // set flags to enable/disable detailed ping/pong report
    coveragTest.detailedPingPong = detailedPingPong

    coveragTest.logger.log(SidewalkLogLevel.INFO, "Coverage Test: Test start with duration = $duration, interval = $interval, detailed ping/pong = $detailedPingPong")
    
    // Save test ID
    val testId = coveragTest.fetchSessionId(interval, duration, detailedPingPong, collectReport)
    send(SidewalkCoverageTestEvent.TestStart(duration))
    // Waits for observeTestMessages and any coroutines it starts, so CollectingReport follows only
    // after observation ends.
    coroutineScope {
        coveragTest.observeTestMessages(testId, this@produceCoverageTest, collectReport, duration)
    }
    send(SidewalkCoverageTestEvent.CollectingReport)
    coveragTest.sendTestCommand()

    coveragTest.emitTestReport(testId = testId, collectReport, this)
}
