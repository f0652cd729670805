/*
 * Token-info payload read by Gson; exp is held as Int while iat is Long, snake_case keys renamed.
 */
package com.amazon.sidewalk.internal.api.token

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class TokenInfoResponse(
        val iss: String,
        @SerializedName("user_id") val userId: String,
        @SerializedName("app_id") val appId: String,
        val exp: Int,
        val iat: Long,
)
