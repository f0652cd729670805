package com.amazon.sidewalk

import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.RegistrationDetail
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegistrationTest : HostSetup() {
    /**
     * Proxy path fragments in the order the library must call them: the bare RegisterEdge sits
     * between HaloCredentials and the three ApplicationSetup calls.
     */
    private val steps = listOf(
        "GetBleCapability", "StartBleRegistration", "ChannelSetup/PerformKeyExchange", "ChannelSetup/PerformHandshake",
        "HaloCredentials", "/public/v1/RegisterEdge", "ApplicationSetup/PerformKeyExchange",
        "ApplicationSetup/PerformHandshake", "ApplicationSetup/RegisterEdge",
    )

    @Test
    fun registerBySmsnRunsEveryStepThenReportsAlreadyRegistered() {
        val device = device("fresh", "b0b1b2b3b4", oobe = true)
        val result = app { sidewalk.registerDevice(device.smsn) }
        assertEquals(RegistrationDetail.RegistrationSucceeded, (result as SidewalkResult.Success).value)
        // Only /public/v1/ paths are proxy steps. After the size check, the zip pairs the i-th
        // step with the i-th recorded call, so a swapped call fails with both names in the
        // message.
        val proxy = paths().filter { it.startsWith("/public/v1/") }
        assertEquals(steps.size, proxy.size)
        steps.zip(proxy).forEach { (step, path) -> assertTrue("$path is not $step", path.contains(step)) }
        assertFalse(device.oobe)

        // Re-advertising publishes the device with OOBE cleared, so the second registration's scan
        // sees it as already registered.
        stubs.BleDeviceStandIn.advertise(device)
        val again = app { sidewalk.registerDevice(device.smsn) }
        assertEquals(RegistrationDetail.AlreadyRegistered, (again as SidewalkResult.Success).value)
        val invalid = app { sidewalk.registerDevice("xyz") }
        assertTrue((invalid as SidewalkResult.Failure).exception is SidewalkError.InvalidInputError)
    }

    @Test
    fun registerByDescriptorEmitsSuccessAndEmptyDescriptorFails() {
        val device = device("fresh", "b0b1b2b3b4", oobe = true)
        // The descriptor names only the device ref, so registration has to find the device by
        // scanning; the flow must emit exactly one result.
        val results = app { sidewalk.register(SidewalkDeviceDescriptor.create(endpointIdFilter = device.deviceRef)).toList() }
        val success = results.single() as RegisterResult.Success
        assertTrue(success.wirelessDeviceId.startsWith("wd-"))
        val empty = app { sidewalk.register(SidewalkDeviceDescriptor.create()).toList() }
        assertEquals(SidewalkError.EmptyDeviceDescriptor, (empty.single() as RegisterResult.Failure).exception)
    }

    @Test
    fun registerOverOpenConnectionSucceeds() {
        val device = device("fresh", "b0b1b2b3b4", oobe = true)
        val connection = connect(device)
        val result = app { sidewalk.registerDevice(connection) }
        assertEquals(RegistrationDetail.RegistrationSucceeded, (result as SidewalkResult.Success).value)
        assertFalse(device.oobe)
    }

    @Test
    fun registerFlowOverConnectionEmitsOneResult() {
        val device = device("fresh", "b0b1b2b3b4", oobe = true)
        val connection = connect(device)
        val result = app { sidewalk.register(connection).toList() }.single() as RegisterResult.Success
        assertFalse(device.oobe)
        assertTrue(result.wirelessDeviceId.startsWith("wd-"))
        // Over a connection, the result's sidewalkId is the device ref the simulated device was
        // created with.
        assertEquals(device.deviceRef, result.sidewalkId)
    }
}
