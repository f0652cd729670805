package com.amazon.sidewalk

import androidx.annotation.IntRange

/**
 * Strategy for device deregistration.
 */
interface DeregisterStrategy {
    /**
     * The default deregistration strategy for a device.
     */
    object DEFAULT : DeregisterStrategy

    /**
     * The timeout in milliseconds to wait for a device reset to complete after deregistration.
     * [RESET_TIMEOUT_MIN] is the minimum allowed value to wait for the reset to complete.
     * [RESET_TIMEOUT_MAX] is the maximum allowed value to wait for the reset to complete.
     */
    @IntRange(RESET_TIMEOUT_MIN.toLong(), RESET_TIMEOUT_MAX.toLong())
    fun resetTimeoutMillis() = RESET_TIMEOUT_MIN

    /**
     * Bounds for resetTimeoutMillis, in milliseconds: 3 to 60 seconds. The default returns the
     * minimum, so a strategy that needs longer must override it.
     */
    companion object {
        const val RESET_TIMEOUT_MIN = 3_000
        const val RESET_TIMEOUT_MAX = 60_000
    }
}
