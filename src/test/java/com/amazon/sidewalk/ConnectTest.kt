/*
 * Checks secure connection setup. A registered device needs one cloud challenge on first connect
 * and reuses the stored key after that. An out-of-box device connects with no challenge. A
 * connection can also be opened by descriptor, and invalid input is rejected. A device asking for
 * time sync is synced exactly once. Writes that the simulated device reads back show which key was
 * in use.
 */
package com.amazon.sidewalk

import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectTest : HostSetup() {
    @Test
    fun secureConnectAgreesKeyThenReusesStoredKey() {
        val device = device("alpha", "a1b2c3d4e5")
        val first = connect(device)
        assertTrue(first.isAvailable())
        assertEquals(1, paths().count { it.contains("ChallengeRequest") })
        app { first.disconnect() }

        val second = connect(device)
        assertTrue(second.isAvailable())
        // Still only one, so the second connect asked the cloud for no new challenge.
        assertEquals(1, paths().count { it.contains("ChallengeRequest") })
        // The device opens the write only with the key it agreed on the first connect.
        app { second.write(SidewalkMessage("key".toByteArray(), MessageDescriptor(MessageType.Notify, 1))) }
        assertArrayEquals("key".toByteArray(), device.receivedMessages.single().second)
        app { second.disconnect() }
    }

    @Test
    fun secureConnectToOobeDeviceConfirmsAndDerivesKey() {
        val device = device("fresh", "b0b1b2b3b4", oobe = true)
        val connection = connect(device)
        assertTrue(connection.isAvailable())
        assertFalse(paths().any { it.contains("Challenge") })
        // The device opens the write only with the key derived after the confirmation.
        app { connection.write(SidewalkMessage("oobe".toByteArray(), MessageDescriptor(MessageType.Notify, 1))) }
        assertArrayEquals("oobe".toByteArray(), device.receivedMessages.single().second)
        app { connection.disconnect() }
    }

    @Test
    fun secureConnectByDescriptorOpensConnection() {
        val device = device("alpha", "a1b2c3d4e5")
        // endpointIdFilter selects the device by its endpoint id rather than by its serial number.
        val result = app { sidewalk.secureConnect(SidewalkDeviceDescriptor.create(endpointIdFilter = device.deviceRef)) }
        val connection = (result as SidewalkResult.Success).value
        assertTrue(connection.isAvailable())
        app { connection.disconnect() }
        val empty = app { sidewalk.secureConnect(SidewalkDeviceDescriptor.create()) }
        assertEquals(SidewalkError.EmptyDeviceDescriptor, (empty as SidewalkResult.Failure).exception)
    }

    @Test
    fun secureConnectRejectsInvalidSmsn() {
        val result = app { sidewalk.secureConnectDevice("xyz") }
        assertTrue((result as SidewalkResult.Failure).exception is SidewalkError.InvalidInputError)
    }

    @Test
    fun deviceAskingForTimeSyncIsSyncedOnceThenConnected() {
        val device = device("clock", "a7a7a7a7a7").apply { wantsTimeSync = true }
        stubs.BleDeviceStandIn.advertise(device)
        val connection = connect(device)
        assertTrue(connection.isAvailable())
        // Each time source is asked once and the device gets exactly one time command, so the sync
        // is not repeated.
        assertEquals(1, paths().count { it.endsWith("gateway/get-time") })
        assertEquals(1, paths().count { it.endsWith("end-node/get-time") })
        assertEquals(1, device.haloCommands.count { it.startsWith("time:") })
        app { connection.disconnect() }
    }
}
