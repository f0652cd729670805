package coverage2

/**
 * The coverage test settings as the public config hands them on: ping interval and test duration
 * in seconds, and whether each ping/pong is reported.
 */
internal class CoverageTestConfig(
    val interval: Int,
    val duration: Int,
    val detailedPingPong: Boolean,
)
