/*
 * Checks metric upload over a connection. Each metric frame a simulated device holds becomes its
 * own uplink request carrying that frame, and one refused frame turns the whole upload into a
 * failure. It also checks the two refusals that come before any upload: a device with no metrics,
 * and a connection busy with a coverage test.
 */
package com.amazon.sidewalk

import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MetricsTest : HostSetup() {
    private val uplink = "/api/v1/halo/datapublish/mobile/end-node/uplink"

    @Test
    fun metricFramesAreUploadedEachToTheCloud() {
        val device = device("alpha", "a1b2c3d4e5").apply { metrics += byteArrayOf(1, 2, 3); metrics += byteArrayOf(9, 8) }
        val connection = connect(device)
        assertTrue(app { connection.uploadDeviceMetrics(3_000) } is SidewalkResult.Success)
        // Each uplink body's message field is base64; decoded, it holds the frame in hex, so bytes
        // 1, 2, 3 appear as 010203.
        val uploads = cloud.requests.filter { it.path == uplink }.map { String(Base64.getDecoder().decode(it.json()["message"].asString)) }
        assertEquals(2, uploads.size)
        assertTrue(uploads[0].contains("010203"))
        assertTrue(uploads[1].contains("0908"))
        cloud.failNext(uplink, 500, "CLOUD_INTERNAL_SERVICE_ERROR") // one of the two frames is refused
        assertTrue(app { connection.uploadDeviceMetrics(3_000) } is SidewalkResult.Failure)
        app { connection.disconnect() }
    }

    @Test
    fun noMetricsAndBusyConnectionFail() {
        val connection = connect(device("alpha", "a1b2c3d4e5"))
        assertEquals(SidewalkError.NoMetricsToUpload, (app { connection.uploadDeviceMetrics(3_000) } as SidewalkResult.Failure).exception)
        val busy = app {
            val test = async { connection.startCoverageTest(SidewalkCoverageTestConfig(5, 5, false)).toList() }
            // The delay lets the coverage test take the connection before the upload is tried, and
            // awaiting the test afterwards keeps it from outliving the block.
            delay(1_500)
            connection.uploadDeviceMetrics(3_000).also { test.await() }
        }
        assertTrue((busy as SidewalkResult.Failure).exception is SidewalkError.ConnectionBusy)
        app { connection.disconnect() }
    }
}
