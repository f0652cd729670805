/*
 * Defines the closed set of coverage test events: test start, ping, pong, missing pong, report
 * collection and the report itself.
 */
package com.amazon.sidewalk.coverage

sealed interface SidewalkCoverageTestEvent {
    class TestStart(val testDuration: Int) : SidewalkCoverageTestEvent
    class PingEvent(
        val id: Int,
        val linkType: Int,
        val outputPower: Int,
        val eventTimeMs: Long
    ) : SidewalkCoverageTestEvent
    /**
     * The latency is nullable, so a pong can be reported without a latency value.
     */
    class PongEvent(
        val id: Int,
        val linkType: Int,
        val rssi: Int,
        val snr: Int,
        val eventTimeMs: Long,
        val latency: Int?
    ) : SidewalkCoverageTestEvent
    class MissingPongEvent(val id: Int, val eventTimeMs: Long) : SidewalkCoverageTestEvent
    class TestReportEvent(val data: SidewalkCoverageTestReport) : SidewalkCoverageTestEvent
    /**
     * This is a singleton because this event carries no data.
     */
    object CollectingReport : SidewalkCoverageTestEvent
}
