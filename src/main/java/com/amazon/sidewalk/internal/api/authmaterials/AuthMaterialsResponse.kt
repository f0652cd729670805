/*
 * Gson-mapped reply to an auth-materials request. It holds the device identifiers, one entry per
 * auth material with its values and calculation seed, and an optional key for the next page.
 */
package com.amazon.sidewalk.internal.api.authmaterials

import androidx.annotation.Keep

@Keep
class AuthMaterialsResponse(
    val deviceType: String,
    val deviceId: String,
    val authMaterial: List<AuthMaterialResponse>,

    // Key for requesting the next page of authMaterial entries, if any.
    val paginatedKey: String? = null,
) {
    @Keep
    class AuthMaterialResponse(
        val id: String,
        val deviceRef: String,
        val category: String,
        val value: List<String>,
        val calculationSeed: CalculationSeedResponse,
        val smsn: String? = null,
    ) {
        @Keep
        class CalculationSeedResponse(
            val type: String,
            val value: List<Long>,
        )
    }
}
