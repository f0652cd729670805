package com.amazon.sidewalk

import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.SidewalkResult
import java.security.MessageDigest
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : HostSetup() {
    /**
     * Exact path of the cloud unregister call; the tests pick out requests by this path.
     */
    private val unregister = "/public/v1/Halo/UnregisterEdgeDeviceV2"

    @Test
    fun deregisterWithoutResetAsksCloudOnly() {
        val device = device("alpha", "a1b2c3d4e5")
        assertTrue(app { sidewalk.deregisterDevice(device.smsn, false) } is SidewalkResult.Success)
        val call = cloud.requests.single { it.path == unregister }.json()
        // deregisterDevice takes the serial number, but the request carries the device's endpoint
        // id.
        assertEquals(device.deviceRef, call["endpointId"].asString)
        assertFalse(call["isCommandRequired"].asBoolean)
        assertTrue(device.haloCommands.isEmpty())
        // A three-character serial number fails as invalid input.
        val invalid = app { sidewalk.deregisterDevice("xyz", false) }
        assertTrue((invalid as SidewalkResult.Failure).exception is SidewalkError.InvalidInputError)
    }

    @Test
    fun deregisterWithResetSendsResetCommandAndDeviceReturnsToOobe() {
        val device = device("alpha", "a1b2c3d4e5")
        assertTrue(app { sidewalk.deregisterDevice(device.smsn, true) } is SidewalkResult.Success)
        assertTrue(device.haloCommands.any { it.startsWith("A502") })
        // There are two unregister calls, in order: the first marks a command as required (true)
        // and the second does not (false).
        assertEquals(listOf(true, false), cloud.requests.filter { it.path == unregister }.map { it.json()["isCommandRequired"].asBoolean })
        // The reset dropped the device's cached auth material, so finding it again asks the cloud.
        val syncs = paths().count { it.endsWith("mobile/sync") }
        // withTimeoutOrNull stops collecting the scan after three seconds without failing the
        // test.
        app { withTimeoutOrNull(3_000) { sidewalk.scan().collect { } } }
        assertTrue(paths().count { it.endsWith("mobile/sync") } > syncs)
    }

    @Test
    fun deprecatedDeregisterUsesTheGivenId() {
        val device = device("alpha", "a1b2c3d4e5")
        assertTrue(app { sidewalk.deregister(device.deviceRef, false) } is SidewalkResult.Success)
        assertEquals(device.deviceRef, cloud.requests.single { it.path == unregister }.json()["endpointId"].asString)
        // With a reset, success comes only once the device advertises out-of-box again.
        assertTrue(app { sidewalk.deregister(device.deviceRef, true) } is SidewalkResult.Success)
        assertTrue(device.haloCommands.any { it.startsWith("A502") })
    }

    @Test
    fun remoteAuthenticationReturnsCloudCertificatesOrFailure() {
        val request = CertificateSigningRequest(
            "ep-remote",
            CertificateSigningRequest.DeviceDetails("edpuk", "p256puk", "sig", "tx-1"),
            CertificateSigningRequest.ServerDetails("apid", "type", "serial", "key", 1700000000L, "ssig"),
        )
        // The cast fails the test with a ClassCastException if the call returns Failure.
        val result = app { sidewalk.remoteCertificateProvisioningAuthenticate(request) } as AuthenticateRemoteDeviceResult.Success
        val body = cloud.requests.single { it.path.contains("AuthenticateRemoteDevice") }.body
        // The expected hash is the SHA-256 of the exact request body as uppercase hex, and it must
        // equal the hash the SDK reports.
        val hash = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02X".format(it) }
        assertEquals(hash, result.requestHash)
        // The transaction id returned matches the one given in the request's device details.
        assertEquals("tx-1", result.transactionId)

        // The next request to this path is answered with 500 and that code, so the same call must
        // now fail.
        cloud.failNext("/public/v1/remoteProvisioning/AuthenticateRemoteDevice", 500, "CLOUD_INTERNAL_SERVICE_ERROR")
        assertTrue(app { sidewalk.remoteCertificateProvisioningAuthenticate(request) } is AuthenticateRemoteDeviceResult.Failure)
    }

    @Test
    fun clearAccountCacheForgetsKeysAndAuthMaterials() {
        val device = device("alpha", "a1b2c3d4e5")
        // Connects and disconnects once so that keys and auth material are cached before the
        // clear.
        connect(device).let { app { it.disconnect() } }
        assertTrue(app { sidewalk.clearAccountCache() } is SidewalkResult.Success)
        val syncs = cloud.requests.count { it.path.endsWith("mobile/sync") }
        connect(device).let { app { it.disconnect() } }
        assertTrue(cloud.requests.count { it.path.endsWith("mobile/sync") } > syncs)
        // After the clear, the reconnect syncs again and runs a second challenge, so the stored
        // key was dropped as well.
        assertEquals(2, paths().count { it.contains("ChallengeRequest") })
    }

    @Test
    fun loggerReceivesInfoAndErrorLines() {
        val lines = mutableListOf<Pair<SidewalkLogLevel, String>>()
        Sidewalk.logger = SidewalkLogging { level, message -> synchronized(lines) { lines += level to message } }
        // The logger is set globally before construction and cleared in finally, so later tests do
        // not log into this list.
        try {
            Sidewalk(context, Token)
            app { sidewalk.deregisterDevice("a9a9a9a9a9", false) } // no such device: fails inside the call
        } finally {
            Sidewalk.logger = null
        }
        assertTrue(lines.any { it.first == SidewalkLogLevel.INFO && it.second.contains("version=") })
        assertTrue(lines.any { it.first == SidewalkLogLevel.ERROR })
    }
}
