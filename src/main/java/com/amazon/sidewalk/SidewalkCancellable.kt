package com.amazon.sidewalk

/**
 * Cancellable for a Sidewalk operation such as device registration or connect.
 */
interface SidewalkCancellable {
    /**
     * Cancel a sidewalk operation otherwise complete.
     */
    fun cancel()
}
