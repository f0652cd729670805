/*
 * Holds a coverage test summary: pong and packet totals, RSSI and SNR statistics, and mean
 * latency.
 */
package com.amazon.sidewalk.coverage

class SidewalkCoverageTestReport(
    val linkType: Int,
    val outputPower: Int,
    val totalPongs: Int,
    val totalPkts: Int,
    val meanRssi: Int,
    val meanSnr: Int,
    val stdRssi: Double,
    val stdSnr: Double,
    val meanLatency: Int
)
