package com.amazon.sidewalk

/**
 * Logging
 */
interface SidewalkLogging {
    /**
     * Log
     */
    fun log(sidewalkLogLevel: SidewalkLogLevel, message: String)
}
