package com.amazon.sidewalk

import androidx.annotation.IntRange
import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow

/**
 * A Sidewalk connection.
 */
interface SidewalkConnection {
    /**
     * Subscribe for incoming messages that come from the device.
     */
    fun subscribe(): Flow<SidewalkResult<SidewalkMessage>>

    /**
     * Write a message to the device.
     */
    suspend fun write(message: SidewalkMessage): SidewalkResult<Unit>

    /**
     * Disconnect from the device.
     */
    suspend fun disconnect(): SidewalkResult<Unit>

    /**
     * Check whether the [SidewalkConnection] is available to communicate.
     */
    fun isAvailable(): Boolean

    /**
     * Starts a coverage test for the connection.
     */
    fun startCoverageTest(
        config: SidewalkCoverageTestConfig = SidewalkCoverageTestConfig()
    ): Flow<SidewalkResult<SidewalkCoverageTestEvent>>

    /**
     * Stops a coverage test if one is underway.
     */
    suspend fun stopCoverageTest()

    /**
     * Uploads device metrics to the cloud via the connection.
     */
    suspend fun uploadDeviceMetrics(
        @IntRange(READ_METRIC_TIMEOUT_MIN, READ_METRIC_TIMEOUT_MAX) timeoutMillis: Long = READ_METRIC_TIMEOUT_MIN
    ): SidewalkResult<Unit>

    /**
     * Bounds for uploadDeviceMetrics timeoutMillis: 3,000 to 10,000 ms, that is 3 to 10 seconds,
     * with the minimum as default. IntRange is only checked by lint; nothing here rejects an
     * out-of-range value at runtime.
     */
    companion object UploadDeviceMetricsConstants {
        /**
         * The minimum default duration in milliseconds to wait for the Read Metrics subscription to fetch the metrics.
         */
        const val READ_METRIC_TIMEOUT_MIN = 3_000L

        /**
         * The maximum default duration in milliseconds to wait for the Read Metrics subscription to fetch the metrics.
         */
        const val READ_METRIC_TIMEOUT_MAX = 10_000L
    }
}
