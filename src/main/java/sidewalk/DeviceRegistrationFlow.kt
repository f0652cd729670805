package sidewalk

import app.constants.toDeviceDescriptorModel
import ble.SidewalkBleConnection
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.result.RegisterResult
import accessory.SmsnFilter
import kotlinx.coroutines.flow.FlowCollector
import fetch.RegistrationService
import fetch.SidewalkRegistrar
import app.secure.SidewalkIdentityStore

/**
 * Registers a device and emits the registration result.
 *
 * If the scanned profile's beacon is valid, the device is registered directly.
 * Otherwise it is reset first and then registered with the profile's session id.
 * A failure while deleting the stored entry is ignored.
 */
internal class DeviceRegistrationFlow(
    private val descriptor: SidewalkDeviceDescriptor,
    private val bleConnection: SidewalkBleConnection,
    private val client: SidewalkSdk,
    private val deregistrar: SidewalkRegistrar,
    private val registrationService: RegistrationService,
    private val accountCache: SidewalkIdentityStore
) {
    /**
     * Emits exactly one Success; scan, reset or registration failures are thrown to the
     * collector's caller, not emitted.
     */
    suspend operator fun invoke(collector: FlowCollector<RegisterResult>) {
        val deviceDesc = descriptor.toDeviceDescriptorModel()
        // The scanned profile picks the branch and, when resetting, supplies the session id for
        // the filter.
        val smsnProfile = bleConnection.scanByProfile(deviceDesc)

        val (wirelessDeviceId, sidewalkId) = if (smsnProfile.rawBeacon.isOobe()) {
            registrationService.registerDevice(
                context = client.appContext,
                connection = bleConnection,
                accessoryTokenProvider = deviceDesc
            )
        } else {
            // The reset must finish before registration; its return value is unused, and a
            // failure here stops the flow before registering.
            deregistrar.deregisterAndReset(
                bleConnection = bleConnection,
                tokenProvider = deviceDesc,
                timeoutMillis = client.deregisterStrategy.resetTimeoutMillis()
            )
            registrationService.registerDevice(
                context = client.appContext,
                connection = bleConnection,
                accessoryTokenProvider = SmsnFilter(smsnProfile.truncatedSmsn, client.authMaterialsSyncer)
            )
        }

        // A failure here is dropped, so Success is still emitted.
        runCatching { accountCache.deleteBytes(deviceId = sidewalkId) }

        RegisterResult.Success(
            wirelessDeviceId,
            sidewalkId
        ).run { collector.emit(this) }
    }
}
