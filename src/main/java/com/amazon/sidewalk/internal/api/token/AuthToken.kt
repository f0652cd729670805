/*
 * Models an access token as an Amazon or a Ring variant and turns it into one HTTP header whose
 * key depends on the variant and whose value adds a Bearer prefix. create picks the variant by
 * reading the raw value as JSON with the Ring token field.
 */
package com.amazon.sidewalk.internal.api.token

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

sealed class AuthToken {
    abstract val accessToken: String

    data class Amazon(
        override val accessToken: String
    ) : AuthToken()

    data class Ring(
        override val accessToken: String
    ) : AuthToken()

    /**
     * For example, Amazon("abc") yields "x-amz-access-token" to "Bearer abc".
     */
    val headerPair get() = headerKey to headerValue
    val headerKey get() = when (this) {
        is Amazon -> "x-amz-access-token"
        is Ring -> "x-rng-access-token"
    }
    val headerValue get() = "Bearer $accessToken"

    companion object {
        // A raw value that does not parse as a Ring JWT response is treated as an Amazon token.
        fun create(rawValue: String): AuthToken = try {
            val ringResponse = Gson().fromJson(rawValue, RingJWTTokenResponse::class.java)
            Ring(ringResponse.ringAccessToken)
        } catch (ex: Exception) {
            // Any exception from parsing or from building the Ring token ends here.
            Amazon(rawValue)
        }

        @Keep
        class RingJWTTokenResponse(
                @SerializedName("x-rng-access-token")
                val ringAccessToken: String,
        )
    }
}
