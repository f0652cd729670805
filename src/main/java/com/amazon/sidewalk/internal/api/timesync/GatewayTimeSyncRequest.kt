/*
 * Pairs headers with a gateway id and a ringnet command for a gateway time sync, and both are read
 * by destructuring.
 */
package com.amazon.sidewalk.internal.api.timesync

import androidx.annotation.Keep
import com.google.gson.JsonObject

@Keep
internal class GatewayTimeSyncRequest(
    private val headers: Map<String, String>,
    val gatewayId: String,
    val ringnetCommand: String,
) {

    /**
     * Each call builds a fresh two-key object, for example
     * {"gatewayId":"g1","ringnetCommand":"c"}.
     */
    private fun body(): JsonObject {
        val body = JsonObject()
        body.addProperty("gatewayId", gatewayId)
        body.addProperty("ringnetCommand", ringnetCommand)
        return body
    }

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()
}
