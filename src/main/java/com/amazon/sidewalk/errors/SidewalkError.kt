package com.amazon.sidewalk.errors

/**
 * A sealed class that represents the errors the Amazon Sidewalk Mobile SDK can throw.
 */
sealed class SidewalkError(private val underlyingMessage: String? = null) : Throwable() {
  /**
   * The Amazon Sidewalk Mobile SDK version is too old and is no longer supported by Amazon Sidewalk.
   */
  object SdkVersionUnsupported : SidewalkError()

  /**
   * The connected device firmware is too old and is no longer supported by Amazon Sidewalk.
   */
  object DeviceVersionUnsupported : SidewalkError()

  /**
   * Bluetooth is currently powered off.
   */
  object BluetoothPoweredOff : SidewalkError()

  /**
   * GPS location provider is disabled.
   */
  object GPSProviderDisabled : SidewalkError()

  /**
   * Network location provider is disabled.
   */
  object NetworkProviderDisabled : SidewalkError()

  /**
   * ACCESS_FINE_LOCATION permission is not granted.
   */
  object LocationPermissionDenied : SidewalkError()

  /**
   * The application isn’t authorized to use the Bluetooth low energy role.
   */
  object BluetoothUnauthorized : SidewalkError()

  /**
   * This mobile device doesn't support the Bluetooth low energy central or client role.
   */
  object BluetoothUnsupported : SidewalkError()

  /**
   * The bluetooth connection with the Amazon Sidewalk device was disconnected.
   */
  object DeviceDisconnected : SidewalkError()

  /**
   * The SidewalkAuthProviding instance that provides the auth token does not exist.
   */
  object AuthProviderMissing : SidewalkError()

  /**
   * Failed to obtain the auth token.
   */
  class ObtainAuthTokenError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Failed to obtain the auth token timed out.
   */
  object ObtainAuthTokenTimeout : SidewalkError()

  /**
   * The auth token is not valid.
   */
  object Unauthorized : SidewalkError()

  /**
   * The Amazon Sidewalk device is registered to a different user.
   */
  object InvalidUser : SidewalkError()

  /**
   * There is an issue with the Amazon Sidewalk device; it needs a reboot.
   */
  object RebootDevice : SidewalkError()

  /**
   * There is an issue with the Amazon Sidewalk device; it needs a factory reset.
   */
  object FactoryResetDevice : SidewalkError()

  /**
   * There is a fatal issue with the Amazon Sidewalk device.
   */
  object RequestDeviceSupport : SidewalkError()

  /**
   * The Amazon Sidewalk device provided is not recognized by the Amazon Sidewalk network.
   */
  object UnrecognizedDevice : SidewalkError()

  /**
   * Device is not in out-of-box experience mode.
   */
  class NotOutOfBoxExperienceMode(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Amazon Sidewalk Mobile SDK error.
   */
  class SdkError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Amazon Sidewalk device returned error.
   */
  class DeviceError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Amazon Sidewalk cloud error.
   */
  class ServerError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Amazon Sidewalk cloud returned error.
   */
  class HttpError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Network request failed.
   */
  class NetworkError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Device bluetooth returned error.
   */
  class BluetoothError(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * The accessory is disconnected after write error.
   */
  class DeviceDisconnectedAfterWrite(val id: Int, underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * Decryption failed.
   */
  class DecryptionFailed(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * De-registration succeeded on the cloud but resetting the device failed.
   */
  class FactoryResetError(underlyingMessage: String) : SidewalkError(underlyingMessage)

  /**
   * The device descriptor is empty.
   */
  object EmptyDeviceDescriptor : SidewalkError()

  /**
   * The Amazon Sidewalk device is not registered.
   */
  object DeviceNotRegistered : SidewalkError()

  /**
   * Connection is busy.
   */
  class ConnectionBusy(underlyingMessage: String?) : SidewalkError(underlyingMessage)

  /**
   * No metrics to upload from device.
   */
  object NoMetricsToUpload : SidewalkError()

  /**
   * Failed to upload metrics to Amazon Sidewalk metrics service.
   */
  class FailedToUploadDeviceMetrics(val failed: Int, val total: Int, val errors: List<Throwable>) : SidewalkError()

  /**
   * Device not supported by operation.
   */
  object DeviceUnsupported : SidewalkError()

  /**
   * Invalid input error.
   */
  class InvalidInputError(
    underlyingMessage: String? = null,
  ) : SidewalkError(underlyingMessage)

  /**
   * Command denied because the device is pending reset.
   */
  object CommandDeniedDeviceReset : SidewalkError()

  /**
   * Throwable() is built with no message, so this getter is the only source of message text, and
   * it is rebuilt on every read. The when has no else branch, so every new subclass needs a case
   * here or this file stops compiling. Branches that insert underlyingMessage directly print
   * "null" when it is null, while those using ?: print "unknown". FailedToUploadDeviceMetrics
   * builds its text from its own fields; with failed = 2 and total = 5 it begins "Failed to upload
   * 2 out of 5", and errors is printed through List.toString.
   */
  override val message: String
    get() = when (this) {
      // Objects are matched by equality, which for a singleton means its one instance. Subclasses
      // that carry data are matched with is instead.
      SdkVersionUnsupported -> "The Amazon Sidewalk Mobile SDK version is too old and is no longer supported by Amazon Sidewalk."
      DeviceVersionUnsupported -> "The connected device firmware is too old and is no longer supported by Amazon Sidewalk."
      BluetoothPoweredOff -> "Bluetooth is currently powered off."
      GPSProviderDisabled -> "GPS location provider is disabled."
      NetworkProviderDisabled -> "Network location provider is disabled."
      // Names the Android permission constant as written, so the text matches the permission a
      // caller has to request.
      LocationPermissionDenied -> "ACCESS_FINE_LOCATION permission is not granted."
      BluetoothUnauthorized -> "The application isn’t authorized to use the Bluetooth low energy role."
      BluetoothUnsupported -> "This mobile device doesn't support the Bluetooth low energy central or client role."
      DeviceDisconnected -> "The bluetooth connection with the Amazon Sidewalk device was disconnected."
      AuthProviderMissing -> "The SidewalkAuthProviding instance that provides the auth token does not exist."
      is ObtainAuthTokenError -> "Failed to obtain the auth token with error: $underlyingMessage"
      // The timeout is a separate object from ObtainAuthTokenError, so its text has no underlying
      // message to include.
      ObtainAuthTokenTimeout -> "Failed to obtain the auth token timed out."
      Unauthorized -> "The auth token is not valid."
      // Unlike the KDoc, this text adds the step to take: deregister the device first.
      InvalidUser -> "The Amazon Sidewalk device is registered to a different user. Please deregister the device first."
      // This text adds the remedy, a reboot, which the FactoryResetDevice case below does not
      // offer.
      RebootDevice -> "There is an issue with the Amazon Sidewalk device. Please reboot the Amazon Sidewalk device."
      // Asks for a factory reset rather than a reboot; keep it distinct from RebootDevice.
      FactoryResetDevice -> "There is an issue with the Amazon Sidewalk device. Please factory reset the Amazon Sidewalk device."
      // Only this device case points to contacting support instead of a step on the device.
      RequestDeviceSupport -> "There is a fatal issue with the Amazon Sidewalk device. Please contact us for help."
      UnrecognizedDevice -> "The Amazon Sidewalk device provided is not recognized by the Amazon Sidewalk network."
      is NotOutOfBoxExperienceMode -> "Device is not in out-of-box experience mode, error: $underlyingMessage"
      is SdkError -> "Amazon Sidewalk Mobile SDK error: $underlyingMessage"
      is DeviceError -> "Amazon Sidewalk device returned error: $underlyingMessage"
      is ServerError -> "Amazon Sidewalk cloud error: $underlyingMessage"
      is HttpError -> "Amazon Sidewalk cloud returned error: $underlyingMessage"
      is NetworkError -> "Network request failed with error: $underlyingMessage"
      is BluetoothError -> "Device bluetooth returned error: ${underlyingMessage ?: "unknown"}"
      is DeviceDisconnectedAfterWrite -> "The accessory is disconnected after write error: ${underlyingMessage ?: "unknown"}"
      is DecryptionFailed -> "Decryption failed, error: ${underlyingMessage ?: "unknown"}"
      is FactoryResetError -> "De-register succeed on the cloud but failed to reset Amazon Sidewalk device, error: ${underlyingMessage ?: "unknown"}"
      EmptyDeviceDescriptor -> "The device descriptor provided is empty."
      DeviceNotRegistered -> "The Amazon Sidewalk device is not registered."
      is ConnectionBusy -> "Connection is busy, error: : ${underlyingMessage ?: "unknown"}"
      // This case means the device had nothing to send. A failed upload is
      // FailedToUploadDeviceMetrics, which carries counts.
      NoMetricsToUpload -> "No metrics to upload from Amazon Sidewalk device."
      is FailedToUploadDeviceMetrics -> "Failed to upload $failed out of $total expected metrics to Amazon Sidewalk Metrics Service with error: $errors"
      DeviceUnsupported -> "The Amazon Sidewalk device is not supported for the operation. Possible reasons include hardware limitation or other issues."
      is InvalidInputError -> "The input provided via public interface is not supported by the operation, error: ${underlyingMessage ?: "unknown"}"
      // This text reports that the SDK has already reset the device, not that a reset is still
      // needed.
      CommandDeniedDeviceReset -> "The command has been denied due to device pending reset. Amazon Sidewalk Mobile SDK has successfully reset the device."
    }
}
