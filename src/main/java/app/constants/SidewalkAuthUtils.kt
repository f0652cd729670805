/*
 * Shared helpers for the library's internal layers: fetching an auth token under a timeout,
 * turning internal error families into the public SidewalkError, wrapping arbitrary throwables as
 * request or accessory errors, and small Context, string and descriptor conversions. The error
 * mappers form a chain. The public Throwable.toSidewalkError picks a branch by error family, and
 * private overloads for RegisterFlowError, RequestingError and AccessoryError take an optional
 * message that overrides the error's own. toRequestError and toAccessoryError build the errors
 * that toSidewalkError later maps, so a network or BLE failure wrapped by them ends as a specific
 * SidewalkError.
 */
package app.constants

import accessory.AccessoryInfo
import accessory.EndpointFilter
import accessory.TokenProvider
import android.content.Context
import android.content.pm.PackageManager
import com.amazon.sidewalk.authentication.OBTAIN_AUTH_TOKEN_TIMEOUT_MILLIS
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.amazon.sidewalk.result.SidewalkResult
import com.google.gson.JsonParseException
import errors2.AccessoryError
import errors2.BleError
import errors2.CoverageTestError
import errors2.DeregisterFlowError
import errors2.MetricsUploadError
import errors2.RegisterFlowError
import errors2.RequestingError
import errors2.RespTimeError
import errors2.ScanningError
import errors2.SecureCommunicationError
import errors2.ServerError
import errors2.ServerReportedError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import java.io.EOFException
import kotlin.experimental.and
import kotlin.experimental.or

/**
 * Starts the provider's getToken and a timer as two producers on the provider's shared
 * dispatchers. It returns or throws according to whichever delivers first.
 */
suspend fun fetchAuthToken(provider: SidewalkAuthProvider): AuthToken {
    // Race condition between token supplier and timeout (only one provided result is used)
    val resultChannel = CoroutineScope(SidewalkAuthProvider.AUTH_DISPATCHER).produce {
        // Whatever getToken returns, success or failure, is sent as the one element of this
        // channel.
        send(provider.getToken())
    }
    val timeoutChannel = CoroutineScope(SidewalkAuthProvider.TIMEOUT_DISPATCHER).produce {
        // The timer sends only after OBTAIN_AUTH_TOKEN_TIMEOUT_MILLIS, so a provider that answers
        // sooner wins the select below.
        delay(OBTAIN_AUTH_TOKEN_TIMEOUT_MILLIS)
        send(SidewalkResult.Failure())
    }
    // The first channel to deliver wins. A provider result within 5000 ms yields a token or an
    // error, and otherwise the timeout error is thrown.
    return select<AuthToken> {
        // A Success is turned into a token through AuthToken.create. A Failure with a null
        // exception still becomes AuthTokenError, carrying a fixed message.
        resultChannel.onReceive {
            // A failure that is already a RequestingError is rethrown unchanged. Any other failure
            // is wrapped as AuthTokenError.
            when (it) {
                is SidewalkResult.Success -> AuthToken.create(it.value)
                is SidewalkResult.Failure -> when (val error = it.exception) {
                    is RequestingError -> throw error
                    else -> throw RequestingError.AuthTokenError { error ?: Throwable("The auth provider gave no token") }
                }
            }
        }
        timeoutChannel.onReceive {
            // The Failure sent by the timeout producer is ignored. Only its arrival matters.
            throw RequestingError.AuthTokenTimeoutError
        }
    }.also {
        // Runs only after select returns a token. If either branch throws, these cancel calls are
        // skipped.
        SidewalkAuthProvider.AUTH_DISPATCHER.cancel()
        SidewalkAuthProvider.TIMEOUT_DISPATCHER.cancel()
    }
}

/**
 * Branches are tried in order, so a throwable is mapped by the first family it belongs to.
 * BleError, RegisterFlowError and SecureCommunicationError are mapped through their causes.
 * RequestingError and AccessoryError go straight to the private overloads. A DeregisterFlowError
 * at step two must carry a RequestingError cause, and deregister steps other than zero and two
 * become FactoryResetError. A throwable of no listed family becomes SdkError with its own message.
 */
fun Throwable.toSidewalkError(): SidewalkError = when (this) {
    is BleError -> {
        // The BleError's message is passed on and replaces the AccessoryError's own. When it is
        // null, the AccessoryError keeps its message. A BleError with any other cause, or none,
        // becomes SdkError.
        when (val cause = this.cause) {
            is AccessoryError -> cause.toSidewalkError(message)
            else -> SidewalkError.SdkError(message)
        }
    }
    is RegisterFlowError -> toSidewalkError(null)
    is SecureCommunicationError -> {
        // Step20 and Step15 are tested before the cause. For example, a Step15 error caused by a
        // RequestingError that carries ServerReportedError.ErrorCode101 falls through and becomes
        // RebootDevice. A RespTimeError cause is unwrapped one level further, using this error's
        // message or else the RespTimeError's. An inner SidewalkError is then returned as is, and
        // both messages are dropped.
        when {
            // Step20 always maps to DecryptionFailed, whatever its cause.
            this is SecureCommunicationError.SecureCommunicationStep20Error -> {
                SidewalkError.DecryptionFailed(message)
            }
            // Step15 becomes InvalidInputError only for an IllegalArgumentException cause. Any
            // other cause falls through to the cause mapping below.
            this is SecureCommunicationError.SecureCommunicationStep15Error && cause is IllegalArgumentException -> {
                SidewalkError.InvalidInputError(message)
            }
            else -> when (val cause = cause) {
                is RequestingError -> cause.toSidewalkError(message)
                is AccessoryError -> cause.toSidewalkError(message)
                is RegisterFlowError -> cause.toSidewalkError(message)
                is RespTimeError -> {
                    (message ?: cause.message).let { msg ->
                        when (val inner = cause.cause) {
                            is RequestingError -> inner.toSidewalkError(msg)
                            is AccessoryError -> inner.toSidewalkError(msg)
                            is SidewalkError -> inner
                            else -> SidewalkError.SdkError(msg)
                        }
                    }
                }
                is SidewalkError -> cause
                else -> SidewalkError.SdkError(message)
            }
        }
    }
    is RequestingError -> toSidewalkError(null)
    is AccessoryError -> toSidewalkError(message)
    is DeregisterFlowError -> when (this) {
        is DeregisterFlowError.StepZeroError -> SidewalkError.InvalidInputError(failureMessage)
        is DeregisterFlowError.StepTwoError -> (cause as RequestingError).toSidewalkError(failureMessage)
        else -> SidewalkError.FactoryResetError(failureMessage)
    }
    is MetricsUploadError -> when (this) {
        is MetricsUploadError.UploadInProgress -> SidewalkError.ConnectionBusy(message)
        is MetricsUploadError.NoConnection -> SidewalkError.DeviceDisconnected
        is MetricsUploadError.UnregisteredDevice -> SidewalkError.DeviceNotRegistered
        is MetricsUploadError.NoMetrics -> SidewalkError.NoMetricsToUpload
        is MetricsUploadError.PartialUpload -> SidewalkError.FailedToUploadDeviceMetrics(
            this.uploadedCount,
            this.expectedCount,
            this.errors
        )
        else -> SidewalkError.SdkError(message)
    }
    is CoverageTestError -> when (this) {
        // These are matched by equality, so any other CoverageTestError falls to DeviceError.
        CoverageTestError.CoverageTestOngoingError -> SidewalkError.ConnectionBusy(message)
        CoverageTestError.DeviceDisconnectedError -> SidewalkError.DeviceDisconnected
        CoverageTestError.DeviceNotRegisteredError -> SidewalkError.DeviceNotRegistered
        CoverageTestError.UnsupportedEdgeDeviceError -> SidewalkError.DeviceUnsupported
        // ReportTimeoutError gives the same DeviceError as the fallback branch and keeps the
        // message.
        CoverageTestError.ReportTimeoutError -> SidewalkError.DeviceError(message)
        // UnsupportedInputError is the one case here that does not carry this error's message.
        CoverageTestError.UnsupportedInputError -> SidewalkError.InvalidInputError()
        else -> SidewalkError.DeviceError(message)
    }
    is SidewalkError -> this
    else -> SidewalkError.SdkError(message)
}

/**
 * A caller-supplied message takes precedence over this error's own message. Passing null keeps the
 * own message.
 */
private fun RegisterFlowError.toSidewalkError(message: String?) = (message ?: this.message).let {
    // The cause decides the result, and the resolved message is passed down so that it overrides
    // the cause's own. For example, a RegisterFlowError with message "x" and an
    // AccessoryError.DisconnectedError cause yields DeviceDisconnected. A cause of any other type
    // yields SdkError("x").
    when (val cause = cause) {
        is RequestingError -> cause.toSidewalkError(it)
        is AccessoryError -> cause.toSidewalkError(it)
        else -> SidewalkError.SdkError(it)
    }
}

/**
 * The resolved message is the caller's or else this error's. For the server codes, a null falls
 * back once more, to the ServerReportedError's message. For example, an ErrorCode105 cause with no
 * message at either outer level becomes a DeviceError carrying the ServerReportedError's message.
 */
private fun RequestingError.toSidewalkError(message: String?) = (message ?: this.message).let {
    // Any RequestingError not listed above must carry a ServerReportedError cause, or the cast
    // throws. Error codes past 113 all map to DeviceVersionUnsupported.
    when (this) {
        is RequestingError.AuthTokenError -> SidewalkError.ObtainAuthTokenError(it)
        is RequestingError.AuthTokenInvalidError -> SidewalkError.Unauthorized
        is RequestingError.AuthTokenTimeoutError -> SidewalkError.ObtainAuthTokenTimeout
        is RequestingError.DownloadHttpError -> SidewalkError.HttpError(it)
        is RequestingError.DownloadNetworkError -> SidewalkError.NetworkError(it)
        is RequestingError.InvalidResponseError -> SidewalkError.ServerError(it)
        else -> when (val error = this.cause as ServerReportedError) {
            is ServerReportedError.ErrorCode100 -> SidewalkError.ServerError(it ?: error.message)
            is ServerReportedError.ErrorCode101 -> SidewalkError.RebootDevice
            is ServerReportedError.ErrorCode102 -> SidewalkError.FactoryResetDevice
            is ServerReportedError.ErrorCode103 -> SidewalkError.RequestDeviceSupport
            is ServerReportedError.ErrorCode104,
            is ServerReportedError.ErrorCode105,
            is ServerReportedError.ErrorCode106 -> SidewalkError.DeviceError(it ?: error.message)
            is ServerReportedError.ErrorCode107,
            is ServerReportedError.ErrorCode108 -> SidewalkError.SdkError(it ?: error.message)
            is ServerReportedError.ErrorCode109,
            is ServerReportedError.ErrorCode110 -> SidewalkError.ServerError(it ?: error.message)
            is ServerReportedError.ErrorCode111 -> SidewalkError.UnrecognizedDevice
            is ServerReportedError.ErrorCode112 -> SidewalkError.InvalidUser
            is ServerReportedError.ErrorCode113 -> SidewalkError.SdkVersionUnsupported
            else -> SidewalkError.DeviceVersionUnsupported
        }
    }
}

/**
 * As in the other overloads, a non-null message wins over this error's. For a scan failure with
 * neither message set, BluetoothError takes the ScanningError's message. A WriteFailedError passes
 * its messageId into DeviceDisconnectedAfterWrite.
 */
private fun AccessoryError.toSidewalkError(message: String?) = (message ?: this.message).let {
    // ScanFailedError must carry a ScanningError cause, or the cast throws.
    when (this) {
        is AccessoryError.DisconnectedError -> SidewalkError.DeviceDisconnected
        is AccessoryError.NotInOobeError -> SidewalkError.NotOutOfBoxExperienceMode(it)
        is AccessoryError.WrappedError -> SidewalkError.BluetoothError(it)
        is AccessoryError.ScanFailedError -> when (val error = this.cause as ScanningError) {
            is ScanningError.BluetoothOffError -> SidewalkError.BluetoothPoweredOff
            is ScanningError.PowerOptimizedScanUnsupportedError -> SidewalkError.DeviceVersionUnsupported
            else -> SidewalkError.BluetoothError(it ?: error.message)
        }
        is AccessoryError.WriteFailedError -> SidewalkError.DeviceDisconnectedAfterWrite(
            this.messageId, it
        )
        else -> SidewalkError.DeviceError(it)
    }
}

/**
 * Anything that is not a RequestingError, an EOF or a parse failure is reported as a network
 * error.
 */
fun Throwable.toRequestError(e: Throwable = this) = when (e) {
    is RequestingError -> e
    is EOFException -> RequestingError.InvalidResponseError { ServerError.EmptyResponseError }
    is JsonParseException, is IllegalStateException -> RequestingError.InvalidResponseError {
        // IllegalStateException is grouped with JsonParseException as a malformed response body.
        ServerError.DecodeResponseError { e }
    }
    else -> RequestingError.DownloadNetworkError(e)
}

/**
 * A ScanningError keeps its scan-specific mapping. Every other throwable becomes a generic
 * WrappedError.
 */
fun Throwable.toAccessoryError(e: Throwable = this) = when (e) {
    is AccessoryError -> e
    is ScanningError -> AccessoryError.ScanFailedError { e }
    else -> AccessoryError.WrappedError { e }
}

/**
 * The label is resolved through the package manager, and toString flattens any styled text.
 */
internal fun Context.getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

/**
 * A missing package and a null versionName both yield "UnknownVersion".
 */
internal fun Context.getAppVersionName(): String = try {
    with(packageManager) {
        // Flags 0 requests no extra package details, and only versionName is read.
        getPackageInfo(packageName, 0).versionName
    }
} catch ( e: PackageManager.NameNotFoundException) {
    "UnknownVersion"
} ?: "UnknownVersion"

/**
 * Case-insensitive, and false for an empty list.
 */
fun String.equalsAnyIgnoreCase(others: List<String>) = others.any { this.equals(it, true) }

/**
 * Only 10 or 64 hex characters of either case pass. The 10-character form matches the length
 * truncateSmsn reads.
 */
fun String.isValidHexId() = isNotEmpty() && matches(Regex("[0-9a-fA-F]+")) && (length == 10 || length == 64)

/**
 * Reads only the first 10 hex characters (5 bytes) and throws if the string is shorter. The output
 * is 10 lowercase hex characters, and only the first byte is changed.
 */
fun truncateSmsn(smsn: String) = smsn.substring(0..9)
        .chunked(2)
        .map { it.uppercase().toInt(16).toByte() }
        .toByteArray()
        .also {
            // Forces the top three bits of the first byte to 101
            val fixedHigh3Bits = 5
            // 5 shl 5 = 0xA0 (binary 10100000), which sets bits 7..5 to 101.
            val high3BitsMask = (fixedHigh3Bits shl 5).toByte()
            // For example, a first byte of 0x12 gives (0x12 and 0x1F) or 0xA0 = 0xB2, and 0xFF
            // gives 0xBF. The low five bits are kept.
            it[0] = (it[0] and 0b00011111) or high3BitsMask
        }.joinToString("", transform = { "%02x".format(it)  })

/**
 * Only a SidewalkDevice becomes AccessoryInfo. Every other descriptor is treated as a name and
 * endpoint filter.
 */
fun SidewalkDeviceDescriptor.toDeviceDescriptorModel(): TokenProvider =
    if (this is SidewalkDevice)
        /**
         * The descriptor's fields carry over unchanged, auth material included. EndpointFilter
         * keeps only the two filters.
         */
        AccessoryInfo(
                name = this.name,
                endpointId = this.endpointId,
                rssi = this.rssi,
                bluetoothDevice = this.bluetoothDevice,
                rawBeacon = this.rawBeacon,
                authMaterial = authMaterial
        ) else EndpointFilter(nameFilter = this.nameFilter, endpointIdFilter = this.endpointIdFilter)
