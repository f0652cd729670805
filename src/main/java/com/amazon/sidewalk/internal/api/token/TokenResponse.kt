/*
 * Access token, refresh token, type and lifetime read by Gson from a snake_case JSON token payload
 * into camel-case properties.
 */
package com.amazon.sidewalk.internal.api.token

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal class TokenResponse(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("refresh_token") val refreshToken: String,
        @SerializedName("token_type") val tokenType: String,
        @SerializedName("expires_in") val expiresIn: Int,
)
