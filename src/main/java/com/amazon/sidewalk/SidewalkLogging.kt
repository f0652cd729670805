package com.amazon.sidewalk

/**
 * Logging
 */
fun interface SidewalkLogging {
    /**
     * Log
     */
    fun log(sidewalkLogLevel: SidewalkLogLevel, message: String)
}
