/*
 * Drives a connected simulated device through both directions of the message channel. Two app
 * writes must reach the device with their type codes and bytes in order. Two device sends must
 * come back through subscribe() as Notify, then Response. Finally, a disconnected connection must
 * report itself unavailable and refuse writes.
 */
package com.amazon.sidewalk

import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.DeviceSession

class MessagingTest : HostSetup() {
    @Test
    fun writesReachTheDeviceAndDeviceMessagesArriveInOrder() {
        val device = device("alpha", "a1b2c3d4e5")
        val connection = connect(device)
        app {
            assertTrue(connection.write(SidewalkMessage("hi".toByteArray(), MessageDescriptor(MessageType.Notify, 7))) is SidewalkResult.Success)
            assertTrue(connection.write(SidewalkMessage(byteArrayOf(1, 2), MessageDescriptor(MessageType.Get, 8))) is SidewalkResult.Success)
        }
        // The device records each message as a pair whose first item is a type code, so Notify
        // (written first) must show up as 2 and Get as 0.
        assertEquals(listOf(2, 0), device.receivedMessages.map { it.first })
        assertArrayEquals("hi".toByteArray(), device.receivedMessages[0].second)

        val received = app {
            val messages = async { connection.subscribe().take(2).toList() }
            // Gives the subscription time to start collecting before the device sends; take(2)
            // then ends the flow after both messages, so await returns.
            delay(500)
            DeviceSession.send(device, 2, "one".toByteArray())
            DeviceSession.send(device, 3, "two".toByteArray())
            messages.await()
        }.map { (it as SidewalkResult.Success).value }
        assertEquals(listOf("one", "two"), received.map { String(it.message) })
        // The device's type codes 2 and 3 come back as Notify and Response, the same code 2
        // meaning Notify in both directions.
        assertEquals(listOf(MessageType.Notify, MessageType.Response), received.map { it.descriptor.type })
        app { connection.disconnect() }
    }

    @Test
    fun afterDisconnectConnectionIsUnavailableAndWritesFail() {
        val connection = connect(device("alpha", "a1b2c3d4e5"))
        assertTrue(app { connection.disconnect() } is SidewalkResult.Success)
        assertFalse(connection.isAvailable())
        val write = app { connection.write(SidewalkMessage(byteArrayOf(1), MessageDescriptor(MessageType.Notify, 1))) }
        assertTrue(write is SidewalkResult.Failure)
    }
}
