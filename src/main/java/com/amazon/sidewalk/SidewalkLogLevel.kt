/*
 * Closed set of three severities that SidewalkLogging.log receives with each message.
 */
package com.amazon.sidewalk

/**
 * Log levels
 */
sealed class SidewalkLogLevel {
    object DEBUG: SidewalkLogLevel()
    object INFO: SidewalkLogLevel()
    object ERROR: SidewalkLogLevel()
}
