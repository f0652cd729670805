/*
 * Builds an auth-materials request as a header map plus a JSON body, which callers destructure as
 * (headers, body). component2 rebuilds the body from the fields on every call. Listing specific
 * materials sets requestedDevOnly and adds them to the body. The paging fields are written only
 * when non-null.
 */
package com.amazon.sidewalk.internal.api.authmaterials

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject

@Keep
internal class AuthMaterialsRequest(
    private val headers: Map<String, String>,
    val deviceType: String = "halo_gateway_app",
    val deviceId: String,
    val authMaterial: List<AuthMaterialRequest> = listOf(),
    val maxServicedDev: Int? = null,
    val paginatedKey: String? = null,
) {
    @Keep
    class AuthMaterialRequest(
        val id: String,
        val deviceRef: String,
        val category: String,
    )

    /**
     * This is true exactly when materials are listed; an empty list sends requestedDevOnly false
     * and no authMaterial key.
     */
    val requestedDevOnly: Boolean = authMaterial.isNotEmpty()

    companion object {
        private val gson = Gson()
    }

    private fun body(): JsonObject = JsonObject().run {
        addProperty("deviceType", deviceType)
        addProperty("deviceId", deviceId)
        if (requestedDevOnly) {
            addProperty("requestedDevOnly", true)
            add("authMaterial", gson.toJsonTree(authMaterial))
        } else {
            addProperty("requestedDevOnly", false)
        }
        maxServicedDev?.let {
            addProperty("maxServicedDev", it)
        }
        paginatedKey?.let {
            addProperty("paginatedKey", it)
        }
        this@run
    }

    operator fun component1() = headers

    operator fun component2() = body()
}
