/*
 * Checks what scanning reports: only advertising devices the cloud knows, only the device a
 * MATCH_ONE filter names, a later scan that keeps working after an earlier one is cancelled, and a
 * failure when Bluetooth is off. Scans do not end by themselves here, so each collecting test
 * bounds them with withTimeoutOrNull and judges what was collected by then.
 */
package com.amazon.sidewalk

import app.scan.AccessoryDiscovery
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.BleDeviceStandIn
import sidewalk.SidewalkSdk
import stubs.SimDevice

class ScanTest : HostSetup() {
    @Test
    fun scanEmitsEachDeviceTheCloudKnows() {
        device("alpha", "a1b2c3d4e5")
        device("beta", "b5c4d3e2f1")
        BleDeviceStandIn.advertise(SimDevice("stranger", "a9a9a9a9a9", false)) // advertises, unknown to the cloud
        val found = mutableListOf<SidewalkResult<SidewalkDevice>>()
        app { withTimeoutOrNull(8_000) { sidewalk.scan().collect { found += it } } }
        // Sorted because the order in which devices are heard is not fixed.
        val smsns = found.map { (it as SidewalkResult.Success).value.truncatedSmsn }.sorted()
        assertEquals(listOf("a1b2c3d4e5", "b5c4d3e2f1"), smsns)
    }

    @Test
    fun matchOneScanPassesOnlyDevicesMatchingAGivenFilter() {
        device("alpha", "a1b2c3d4e5")
        val beta = device("beta", "b5c4d3e2f1")
        // A separate SidewalkSdk is built to reach its peripheralScanner directly and pass
        // MATCH_ONE with only beta's device ref given.
        val sdk = SidewalkSdk(context, Token, NetworkEnvironment.Prod, DeregisterStrategy.DEFAULT)
        val found = mutableListOf<String>()
        app {
            withTimeoutOrNull(5_000) {
                sdk.peripheralScanner.scan("", beta.deviceRef, "", AccessoryDiscovery.FilterType.MATCH_ONE, false)
                    .collect { found += it.name }
            }
        }
        assertEquals(listOf("beta"), found)
    }

    @Test
    fun laterScanKeepsFindingDevicesAfterAnEarlierOneEnds() {
        val found = app {
            val earlier = launch { sidewalk.scan().collect { } }
            delay(300)
            val later = async { withTimeoutOrNull(8_000) { sidewalk.scan().first() } }
            delay(300)
            earlier.cancelAndJoin()
            // Alpha appears only after the earlier scan is cancelled, so the later scan succeeds
            // only if it survived that cancellation and still hears new advertisements.
            device("alpha", "a1b2c3d4e5")
            later.await()
        }
        assertEquals("a1b2c3d4e5", (found as SidewalkResult.Success).value.truncatedSmsn)
    }

    @Test
    fun scanWithBluetoothOffFails() {
        // power(false) still grants the permissions, so the failure can come only from the adapter
        // being off.
        BleDeviceStandIn.power(false)
        val results = app { sidewalk.scan().take(1).toList() }
        val failure = results.single() as SidewalkResult.Failure
        assertEquals(SidewalkError.BluetoothPoweredOff, failure.exception)
    }
}
