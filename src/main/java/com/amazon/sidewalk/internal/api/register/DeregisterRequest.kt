/*
 * Builds the headers and JSON body of a deregistration call for one endpoint. A caller reads them
 * by destructuring, as in val (headers, body) = request. The headers join a JSON content type with
 * the token's header pair, and the body carries the endpoint id and two flags.
 */
package com.amazon.sidewalk.internal.api.register

import com.amazon.sidewalk.internal.api.token.AuthToken
import com.google.gson.JsonObject
import java.util.Collections

internal class DeregisterRequest(
    private val token: AuthToken,
    private val endpointId: String,
    private val deviceResetRequired: Boolean,
    private val isCommandRequired: Boolean,
)
{

    private fun headers(): Map<String, String> {
        // If the token's pair also uses the key Content-Type, it replaces the JSON value, because
        // a later pair wins in mutableMapOf.
        val headers = mutableMapOf("Content-Type" to "application/json", token.headerPair)
        // Read-only snapshot of the collected headers
        return if (headers.isEmpty()) emptyMap() else Collections.unmodifiableMap(LinkedHashMap(headers))
    }

    private fun body(): JsonObject {
        val body = JsonObject()
        body.addProperty("endpointId", endpointId)
        body.addProperty("deviceResetRequired", deviceResetRequired)
        body.addProperty("isCommandRequired", isCommandRequired)
        return body
    }

    operator fun component1(): Map<String, String> = headers()

    operator fun component2(): JsonObject = body()
}
