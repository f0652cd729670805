package com.amazon.sidewalk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.CoroutineScope
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.BleDeviceStandIn
import stubs.CloudStandIn
import stubs.DeviceProtocol
import stubs.DeviceSession
import stubs.Host
import stubs.SimDevice
import stubs.SimWorld

/** Starts the stand-ins as an app's test would find its hosts, and builds the SDK as an app does. */
@RunWith(RobolectricTestRunner::class)
abstract class HostSetup {
    /**
     * Both are set in startHosts before each test; reading them earlier throws.
     */
    lateinit var cloud: CloudStandIn
    lateinit var sidewalk: Sidewalk
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startHosts() {
        AndroidKeyStoreStandIn.install()
        SimWorld.reset()
        // Clearing before install keeps device keys from an earlier test from carrying over.
        DeviceProtocol.masterKeys.clear()
        DeviceProtocol.install()
        DeviceSession.install()
        // A new cloud for each test, so requests holds only this test's calls.
        cloud = CloudStandIn().start()
        BleDeviceStandIn.power(true)
        sidewalk = Sidewalk(context, Token)
        app { sidewalk.clearAccountCache() } // the SDK's stores outlive a test within one JVM
    }

    @After
    fun stopHosts() {
        cloud.shutdown()
    }

    fun device(name: String, smsn: String, oobe: Boolean = false): SimDevice =
        BleDeviceStandIn.add(SimDevice(name, smsn, oobe))

    /** Opens a secure connection to the device as an app does. */
    fun connect(device: SimDevice): SidewalkConnection =
        when (val result = app { sidewalk.secureConnectDevice(device.smsn) }) {
            is SidewalkResult.Success -> result.value
            is SidewalkResult.Failure -> throw AssertionError("connect failed", result.exception)
        }

    fun paths(): List<String> = cloud.requests.map { it.path }

    /**
     * Each block times out after 60 seconds unless the test passes another limit.
     */
    fun <T> app(timeoutMillis: Long = 60_000, block: suspend CoroutineScope.() -> T): T = Host.run(timeoutMillis, block)

    object Token : SidewalkAuthProvider {
        // Always returns the same fixed token.
        override suspend fun getToken(): SidewalkResult<String> = SidewalkResult.Success("Atza|test-token")
    }
}
