/*
 * Builds the JSON body of a certificate signing request from an endpoint id and two groups of
 * details. Reading body assembles a new JsonObject each time, adding endpointId directly and
 * turning both detail classes into nested objects through one shared Gson instance.
 */
package com.amazon.sidewalk.remote

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

@Keep
class CertificateSigningRequest(
    private val endpointId: String,
    private val deviceDetails: DeviceDetails,
    private val serverDetails: ServerDetails,
) {
    @Keep
    class DeviceDetails(
        val ed25519Puk: String,
        val p256r1Puk: String,
        val signature: String,
        @SerializedName("transactionID")
        val transactionId: String
    )

    @Keep
    class ServerDetails(
        val apid: String,
        val deviceType: String,
        val serialNumber: String,
        val deviceKey: String,
        val signatureIssueTime: Long,
        val signature: String
    )

    val body: JsonObject
        get() = JsonObject().apply {
            addProperty("endpointId", endpointId)
            // toJsonTree takes its JSON keys from field names, apart from SerializedName
            // overrides.
            add("deviceDetails", gson.toJsonTree(deviceDetails).asJsonObject)
            add("serverDetails", gson.toJsonTree(serverDetails).asJsonObject)
        }

    companion object {
        /**
         * One Gson instance serves every request, since Gson is thread-safe.
         */
        private val gson = Gson()
    }
}
