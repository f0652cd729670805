/*
 * Models one message as nested classes whose property names act as its JSON keys for Gson. The
 * envelope holds a sequence number, a source and a timing context, plus a list of bodies that each
 * pair gateway entries with device entries.
 */
package com.amazon.sidewalk.internal.api.halo

import androidx.annotation.Keep
import app.chunk.StreamId
import com.google.gson.annotations.SerializedName

@Keep
class Diplomat(
  val msg: String,
  val datatype: String,
  val seq: Int,
  val src: String,
  val body: List<Body>,
  val context: Context
) {
  /**
   * Only accountId is optional here, and it defaults to null.
   */
  @Keep
  class Context(
    val eventId: String,
    val eventPublishedTsMs: Long,
    val eventReceivedTsMs: Long,
    val eventOccurredTsMs: Long,
    val accountId: String? = null
  )

  @Keep
  class Body(val data: Data, val target: String? = null, val type: String? = null, val zid: String? = null) {
    @Keep
    class Data(val gatewayInfo: List<GatewayInfo>, val deviceInfo: List<DeviceInfo>) {

      @Keep
      class GatewayInfo(val general: General, val data: GatewayData? = null) {
        @Keep
        class General(val version: String, val type: String, val deviceId: String,
                      val deviceType: String? = null)

        @Keep
        class GatewayData(val isDataAslFormatted: Boolean = true)
      }

      @Keep
      class DeviceInfo(val general: General, val data: DeviceData) {
        @Keep
        class General(val version: String, val eventType: String, val instance: String? = null,
                      val event: String? = null, val deviceId: String, val protocol: String)

        /**
         * Only ama has its JSON key changed, to AMA; every other field uses its own name.
         */
        @Keep
        class DeviceData(val rssi: Int, val applicationId: Int,
                         val discoveryTimestamp: Long? = null, val isPan: Boolean = false,
                         val partnerId: Int, @SerializedName("AMA") val ama: Ama,
                         val payload: String) {

          /**
           * Kotlin callers that omit them get protocol "BLE" and the value of StreamId.Error as
           * streamId.
           */
          @Keep
          class Ama(val protocol: String = "BLE", val streamId: Int = StreamId.Error.value, val version: String)
        }
      }
    }
  }
}
