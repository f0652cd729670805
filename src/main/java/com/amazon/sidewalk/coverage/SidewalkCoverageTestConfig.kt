/*
 * Holds coverage test settings with defaults, and converts them to the coverage2
 * CoverageTestConfig by passing the three values in declaration order.
 */
package com.amazon.sidewalk.coverage

import coverage2.CoverageTestConfig

class SidewalkCoverageTestConfig(
    val pingInterval: Int = 30,
    val testDuration: Int = 300,
    val shouldReceivePingPongProgress: Boolean = false
) {
    internal fun toCoverageTestConfig(): CoverageTestConfig {
        return CoverageTestConfig(pingInterval, testDuration, shouldReceivePingPongProgress)
    }
}
