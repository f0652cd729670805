/*
 * Holds the headers and fields of a registration call and turns the fields into a JSON body each
 * time component2 is read. Only endpointId is required. Every other field goes into the body only
 * when it is non-null, so omitted values never appear as JSON nulls.
 */
package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject

@Keep
class RegisterRequest(
    private val headers : Map<String,String>,
    private val endpointId : String,
    private val endpointIdType : String? = null,
    private val haloCommands : List<String>? = null,
    private val haloCommandMap : Map<String,String>? = null,
    private val dataFormat : DataFormat? = null,
    private val mode : String? = null,
    private val mobileData : MobileData? = null,
    private val action : String? = null) {

    companion object {
        private val gson = Gson()
    }

    /**
     * Keys are added in a fixed order. For example, RegisterRequest(h, "e1", mode = "m") yields
     * {"endpointId":"e1","mode":"m"}.
     */
    private fun body() : JsonObject {
        val data = JsonObject()
        data.addProperty("endpointId", endpointId)
        if (endpointIdType != null)
            data.addProperty("endpointIdType", endpointIdType)
        if (haloCommandMap != null)
            // Gson turns a Map into an object tree and a List into an array tree, which matches
            // the asJsonObject and asJsonArray calls.
            data.add("haloCommandMap", gson.toJsonTree(haloCommandMap).asJsonObject)
        if (haloCommands != null)
            data.add("haloCommands", gson.toJsonTree(haloCommands).asJsonArray)
        if(dataFormat != null)
            data.add("dataFormat", gson.toJsonTree(dataFormat).asJsonObject)
        if(mode != null)
            data.addProperty("mode", mode)
        if(mobileData != null)
            data.add("mobileData",gson.toJsonTree(mobileData).asJsonObject)
        if(action != null)
            data.addProperty("action", action)
        return data
    }

    operator fun component1() : Map<String,String> = headers

    operator fun component2() : JsonObject = body()
}
