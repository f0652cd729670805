/*
 * Declares the token-info and profile GET calls, which take the Authorization header value as
 * given, and a companion that unwraps their responses into headers plus body or a RequestingError.
 * Unlike the Halo path, error bodies are never parsed as JSON.
 */
package cloud

import com.amazon.sidewalk.internal.api.token.ProfileResponse
import com.amazon.sidewalk.internal.api.token.TokenInfoResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import errors2.HttpStatusError
import errors2.RequestingError
import okhttp3.Headers
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header

interface ProfileService {

    @GET("/auth/o2/tokeninfo")
    suspend fun getTokenInfo(
        @Header("Authorization") accessToken: String
    ): Response<TokenInfoResponse>

    @GET("/user/profile")
    suspend fun getProfile(
        @Header("Authorization") accessToken: String
    ): Response<ProfileResponse>

    companion object ProfileServiceFactory {

        val gson: Gson = GsonBuilder().setLenient().create()

        fun <T> parseResponse(response: Response<T>): Pair<Headers, T> {

            val code = response.code()

            if (!response.isSuccessful) {
                if (code == 401)
                    throw RequestingError.AuthTokenInvalidError

                // The body is kept only as text. Without one, the message stands alone; for
                // example, 403 "Forbidden" gives "Forbidden".
                val text = "${response.message()} ${response.errorBody()?.string() ?: ""}".trim()
                throw RequestingError.DownloadHttpError(
                    httpError = HttpStatusError(
                        code = code,
                        message = text
                    )
                )
            }

            val headers = response.headers()
            // A 2xx with a null body, such as 204, becomes InvalidResponseError.
            val body = response.body()
                ?: throw RequestingError.InvalidResponseError(block = EmptyProfileResponseSupplier)

            return headers to body
        }

    }

}
