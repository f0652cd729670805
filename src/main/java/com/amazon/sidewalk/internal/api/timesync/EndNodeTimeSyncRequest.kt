/*
 * Pairs headers with a Diplomat whose Gson tree forms the end-node time-sync body, and both are
 * read by destructuring.
 */
package com.amazon.sidewalk.internal.api.timesync

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.google.gson.Gson
import com.google.gson.JsonObject

@Keep
internal class EndNodeTimeSyncRequest(
    private val headers: Map<String, String>,
    val diplomat: Diplomat,
) {

    companion object {
        private val gson = Gson()
    }

    private fun body(): JsonObject {
        // The cast throws ClassCastException unless the Diplomat serializes to a JSON object.
        return gson.toJsonTree(diplomat) as JsonObject
    }

    operator fun component1(): Map<String, String> = headers

    operator fun component2(): JsonObject = body()
}
