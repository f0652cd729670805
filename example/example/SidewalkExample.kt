/*
 * Drives the public Sidewalk API end to end in a Robolectric test and prints each result. It
 * installs the key store, device protocol and session hosts, starts the cloud, powers Bluetooth on
 * and adds one device still in out-of-box mode, then builds a Sidewalk client with an error-only
 * logger and a fixed-token auth provider. Inside Host.run the client scans, registers, securely
 * connects, exchanges one message each way, runs a coverage test, uploads metrics, disconnects,
 * deregisters and clears the account cache. The order matters: every connection call needs the
 * connection that secureConnectDevice returns, and the cloud is shut down only after Host.run has
 * returned.
 */
package example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.amazon.sidewalk.Sidewalk
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.SidewalkCoverageTestConfig
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.BleDeviceStandIn
import stubs.CloudStandIn
import stubs.DeviceProtocol
import stubs.DeviceSession
import stubs.Host
import stubs.SimDevice

/**
 * An app's use of the library against the stand-ins: run with
 * `mvn -B test -Dtest=SidewalkExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class SidewalkExample {
    @Test
    fun run() {
        // The hosts: key store, cloud, Bluetooth and one device fresh out of the box.
        AndroidKeyStoreStandIn.install()
        DeviceProtocol.install()
        DeviceSession.install()
        val cloud = CloudStandIn().start()
        BleDeviceStandIn.power(true)
        val device = BleDeviceStandIn.add(SimDevice("sensor", "a1b2c3d4e5", oobe = true))
        // These three bytes are the device's metrics, which uploadDeviceMetrics sends later in the
        // run.
        device.metrics += byteArrayOf(0x10, 0x20, 0x30)

        // The app's part: a Context, an auth provider, a logger.
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Only ERROR messages are printed, and every other level is dropped.
        Sidewalk.logger = SidewalkLogging { level, message -> if (level == SidewalkLogLevel.ERROR) println("  log: $message") }
        val sidewalk = Sidewalk(context, object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success("Atza|example-token")
        })

        Host.run(120_000) {
            // take(1) ends the scan after the first result, and withTimeoutOrNull gives null when
            // none arrives within 5_000 ms, which prints as "scan: null".
            val found = withTimeoutOrNull(5_000) { sidewalk.scan().take(1).toList() }
            // A success prints only its truncated SMSN, and a failure prints as it is.
            println("scan: ${found?.map { (it as? SidewalkResult.Success)?.value?.truncatedSmsn ?: it }}")
            println("registerDevice: ${show(sidewalk.registerDevice(device.smsn))}")
            BleDeviceStandIn.advertise(device) // registered now: the beacon no longer says out of box

            val connected = sidewalk.secureConnectDevice(device.smsn)
            println("secureConnectDevice: ${show(connected)}")
            // The cast throws if the connect failed, which ends the run before any messaging.
            val connection = (connected as SidewalkResult.Success).value
            // The subscription is started before the write and the device's send, and delay(300)
            // lets it begin collecting so the single incoming message is not missed.
            val incoming = async { connection.subscribe().take(1).toList() }
            delay(300)
            val write = connection.write(SidewalkMessage("hello".toByteArray(), MessageDescriptor(MessageType.Notify, 1)))
            println("write: ${show(write)}; the device got ${device.receivedMessages.map { String(it.second) }}")
            DeviceSession.send(device, 2, "hi app".toByteArray())
            println("subscribe: ${incoming.await().map { (it as SidewalkResult.Success).value }}")

            // toList suspends until the coverage flow completes, so every event of the test is
            // collected before the run moves on.
            val events = connection.startCoverageTest(SidewalkCoverageTestConfig(5, 5, true)).toList()
            println("coverage test: ${events.map { (it as? SidewalkResult.Success)?.value?.javaClass?.simpleName ?: it }}")
            println("uploadDeviceMetrics: ${show(connection.uploadDeviceMetrics(3_000))}")
            // isAvailable is read right after disconnect returns, so it shows the state that the
            // disconnect left.
            println("disconnect: ${show(connection.disconnect())}, available=${connection.isAvailable()}")

            println("deregisterDevice: ${show(sidewalk.deregisterDevice(device.smsn, false))}")
            println("clearAccountCache: ${show(sidewalk.clearAccountCache())}")
        }
        cloud.shutdown()
    }

    /**
     * The when covers both result kinds. It prints a success's value or a failure's exception.
     */
    private fun show(result: SidewalkResult<*>) = when (result) {
        is SidewalkResult.Success -> "Success(${result.value})"
        is SidewalkResult.Failure -> "Failure(${result.exception})"
    }
}
