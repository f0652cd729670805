/*
 * Profile payload read by Gson; the two underscore keys map to camel-case properties, others by
 * name.
 */
package com.amazon.sidewalk.internal.api.token

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ProfileResponse(
        @SerializedName("user_id") val userId: String,
        val name: String,
        val email: String,
        @SerializedName("postal_code") val postalCode: String,
)
