/*
 * Runs coverage tests over a connection to a simulated device. One is a full 10-second test with a
 * 5-second interval, which checks each event and the totals in the final report. The other starts
 * a second test while one runs; the second is refused as busy, and stopping ends the first.
 */
package com.amazon.sidewalk

import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.DeviceSession

class CoverageTest : HostSetup() {
    private val config = SidewalkCoverageTestConfig(pingInterval = 5, testDuration = 10, shouldReceivePingPongProgress = true)

    @Test
    fun coverageTestReportsDeviceEventsAndTotals() {
        val connection = connect(device("alpha", "a1b2c3d4e5"))
        val events = app { connection.startCoverageTest(config).toList() }.map { (it as SidewalkResult.Success).value }
        // 10 / 5 = 2 pings, so one pong answers id 1 and one missing pong carries id 2.
        val pings = config.testDuration / config.pingInterval // the device pings once an interval, the last unanswered
        assertTrue(events.first() is SidewalkCoverageTestEvent.TestStart)
        assertEquals(pings, events.count { it is SidewalkCoverageTestEvent.PingEvent })
        val pongs = events.filterIsInstance<SidewalkCoverageTestEvent.PongEvent>()
        assertEquals(pings - 1, pongs.size)
        assertEquals(-70, pongs[0].rssi)
        assertEquals(200, pongs[0].latency) // the pong's fine time is 50 units of 4 ms after the ping's
        assertEquals(pings, events.filterIsInstance<SidewalkCoverageTestEvent.MissingPongEvent>().single().id)
        val report = (events.last() as SidewalkCoverageTestEvent.TestReportEvent).data
        // The report counts 1 pong out of 2 packets sent.
        assertEquals(pings - 1, report.totalPongs)
        assertEquals(pings, report.totalPkts)
        app { connection.disconnect() }
    }

    @Test
    fun secondTestWhileOneRunsIsBusyAndStopEndsTheFirst() {
        val connection = connect(device("alpha", "a1b2c3d4e5"))
        val (second, first) = app {
            // A 60-second test without ping/pong progress runs in the background.
            val running = async { connection.startCoverageTest(SidewalkCoverageTestConfig(5, 60, false)).toList() }
            // The delay lets the first test start before the second call.
            delay(1_500)
            // first() takes only the refusal and does not collect the second flow any further.
            val second = connection.startCoverageTest(config).first()
            // Stopping ends the first test early, so running.await returns well before its 60
            // seconds.
            connection.stopCoverageTest()
            second to running.await()
        }
        assertTrue((second as SidewalkResult.Failure).exception is SidewalkError.ConnectionBusy)
        assertTrue(DeviceSession.coverageCommands.any { it.first == 1 })
        val last = (first.last() as SidewalkResult.Success).value
        // Even when stopped, the first test still ends with its report.
        assertTrue(last is SidewalkCoverageTestEvent.TestReportEvent)
        app { connection.disconnect() }
    }
}
