/*
 * Builds an uplink request that callers destructure as (headers, body). The body puts the
 * Gson-serialized diplomat, encoded by ChunkLayout, into a "message" property.
 */
package com.amazon.sidewalk.internal.api.uplink

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.google.gson.Gson
import com.google.gson.JsonObject
import crypto.ChunkLayout

@Keep
internal class UplinkRequest(
        private val headers: Map<String, String>,
        private val diplomat: Diplomat,
        private val getDownlinks: Boolean =  false,
) {
    operator fun component1(): Map<String, String> = headers

    /**
     * Each destructuring call builds a fresh body, serializing and encoding the diplomat again.
     */
    operator fun component2(): JsonObject = body()

    // The serialized diplomat is encoded before being sent as the "message" property.
    private fun body(): JsonObject {
        val message = ChunkLayout.encode(gson.toJson(diplomat))
        val result = JsonObject()
        result.addProperty("message", message)
        // When false the key is left out rather than sent as false.
        if (getDownlinks) {
            result.addProperty("getDownlinks", true)
        }
        return result
    }

    companion object {
        private val gson = Gson()
    }
}
