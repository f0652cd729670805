/*
 * Declares a Retrofit client for the profile endpoint and turns its responses into headers plus
 * body, or into typed errors. Callers build the service with service(), call fetchProfile with a
 * full Authorization header value, then pass the Response to unwrap. unwrap returns the headers
 * and the parsed body or throws. A lenient Gson instance parses the JSON into ProfileResponse.
 */
package com.amazon.sidewalk.internal.api

import androidx.annotation.Keep
import app.constants.ringClientsEndpoint
import com.amazon.sidewalk.NetworkEnvironment
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import errors2.HttpStatusError
import errors2.RequestingError
import errors2.ServerError
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

interface RingClientsApiService {
    @GET("/clients_api/profile")
    suspend fun fetchProfile(
        @Header("Authorization")
        authorizationHeaderValue: String,
    ): Response<ProfileResponse>

    companion object ApiClient {
        // This single lenient instance backs the converter built in service(), so JSON that strict
        // Gson would reject still parses.
        val gson: Gson = GsonBuilder().setLenient().create()

        fun service(baseUrl: String = ringClientsEndpoint(NetworkEnvironment.Prod)): RingClientsApiService =
            OkHttpClient.Builder()
                .run {
                    // Only MODERN_TLS is listed, so OkHttp refuses cleartext and older TLS
                    // connections for this client.
                    connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                    build()
                }.run {
                    Retrofit
                        .Builder()
                        .baseUrl(baseUrl)
                        .client(this)
                        .addConverterFactory(gson.run { GsonConverterFactory.create(this) })
                        .build()
                        .create(RingClientsApiService::class.java)
                }

        // Success is tested before 401, so a 401 becomes AuthTokenInvalidError and every other
        // non-2xx code becomes DownloadHttpError.
        fun <T : Any> unwrap(response: Response<T>): Pair<Headers, T> {
            return response.let {
                when {
                    it.isSuccessful -> {
                        val headers = it.headers()
                        // A 2xx reply with no body, such as 204, throws instead of returning.
                        val body = it.body() ?: throw RequestingError.InvalidResponseError {
                            ServerError.EmptyResponseError
                        }
                        headers to body
                    }
                    it.code() == 401 -> {
                        throw RequestingError.AuthTokenInvalidError
                    }
                    else -> {
                        // With reason "Not Found" and an empty error body, the message is "Not
                        // Found " and trim cuts it to "Not Found".
                        val errorBody = it.errorBody()?.string() ?: ""
                        throw RequestingError.DownloadHttpError(
                            HttpStatusError(
                                code = it.code(),
                                message = "${it.message()} $errorBody".trim(),
                            ),
                        )
                    }
                }
            }
        }
    }

    @Keep
    class ProfileResponse(
        val profile: Profile,
    ) {

        @Keep
        class Profile(
            val id: Int,
        )
    }
}
