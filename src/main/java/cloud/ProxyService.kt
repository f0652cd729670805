/*
 * Declares Retrofit POST endpoints for a proxy service, each taking a caller-built header map and
 * a JSON body, and builds the client that serves them. createProxyService wires an OkHttp client,
 * limited to modern TLS and given two header-stamping interceptors, to a Retrofit instance that
 * uses Gson. Callers pass each raw Response to handleResponse, which returns headers and body on
 * success and otherwise turns the failure into a RequestingError. buildAuthHeaders builds the
 * header map from a token and can add a provisioning session id header.
 */
package cloud

import app.constants.getAppName
import app.constants.getAppVersionName
import app.constants.proxyServiceEndpoint
import com.amazon.sidewalk.NetworkEnvironment
import com.amazon.sidewalk.internal.api.ErrorResponse
import com.amazon.sidewalk.internal.api.register.RegisterResponse
import com.amazon.sidewalk.internal.api.remote.AuthenticatingResponse
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import errors2.HttpStatusError
import errors2.RequestingError
import errors2.ServerError
import android.content.Context
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * Retrofit resolves paths that start with a slash against the host root, ignoring any path in the
 * base URL, and resolves paths without one against the base URL's path. Every endpoint returns a
 * RegisterResponse except authenticateRemoteDevice.
 */
interface ProxyService {

    @POST("/public/v1/halo/ChallengeResponse")
    suspend fun challengeResponse(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("/public/v1/halo/ChallengeRequest")
    suspend fun challengeRequest(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ApplicationSetup/PerformKeyExchange/")
    suspend fun performApplicationKeyExchange(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ApplicationSetup/RegisterEdge/")
    suspend fun registerApplicationEdge(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/GetBleCapability/")
    suspend fun getBleCapability(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("/public/v1/Halo/UnregisterEdgeDeviceV2")
    suspend fun unregisterEdgeDevice(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/remoteProvisioning/AuthenticateRemoteDevice")
    suspend fun authenticateRemoteDevice(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<AuthenticatingResponse>

    @POST("public/v1/ChannelSetup/PerformHandshake/")
    suspend fun performChannelHandshake(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/RegisterEdge/")
    suspend fun registerEdge(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/StartBleRegistration/")
    suspend fun startBleRegistration(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ChannelSetup/PerformKeyExchange/")
    suspend fun performChannelKeyExchange(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/HaloCredentials/")
    suspend fun haloCredentials(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    @POST("public/v1/ApplicationSetup/PerformHandshake/")
    suspend fun performApplicationHandshake(
        @HeaderMap headers: Map<String, String>,
        @Body body: JsonObject
    ): Response<RegisterResponse>

    companion object : AuthHeaderProvider {
        // Lenient parsing accepts loosely formed JSON. This one instance backs the Retrofit
        // converter and also parses error bodies in handleResponse, so both follow the same rules.
        private val gson = GsonBuilder().setLenient().create()


        // baseUrl defaults to the production endpoint, and Retrofit rejects a base URL whose path
        // does not end in a slash.
        fun createProxyService(
            context: Context,
            version: String,
            baseUrl: String = proxyServiceEndpoint(NetworkEnvironment.Prod)
        ): ProxyService {
            val okHttpClient = OkHttpClient.Builder().apply {
                // Only the modern TLS spec is allowed, so cleartext http base URLs cannot connect.
                connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                // Interceptors run in the order they are added. Each one sets its header with
                // header(), which replaces any value the caller put in the header map.
                addInterceptor(
                    UserAgentInterceptor(
                        appName = context.getAppName(),
                        appVersion = context.getAppVersionName()
                    )
                )
                addInterceptor(
                    SdkVersionInterceptor(
                        sdkApiVersion = version
                    )
                )
            }.build()

            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            return retrofit.create(ProxyService::class.java)
        }

        /**
         * Returns the headers and body of a successful response without error.
         * Otherwise hands any halo commands to [onHaloCommands] and throws the matching [RequestingError].
         */
        suspend fun <T : ErrorResponse> handleResponse(
            response: Response<T>,
            onHaloCommands: suspend (List<String>) -> Unit = {}
        ): Pair<Headers, T> {
            val rawResponseCode = response.code()
            val errorBody = response.errorBody()

            val body: ErrorResponse = if (response.isSuccessful) {
                val headers = response.headers()

                // A successful status with no body, such as a 204, is still treated as a failure.
                val responseBody = response.body()
                    ?: throw RequestingError.InvalidResponseError { ServerError.EmptyResponseError }

                // A 2xx body can still carry an error field. In that case its halo commands are
                // delivered first and control falls through to the final throw.
                if (responseBody.error == null) {
                    return Pair(headers, responseBody)
                } else {
                    responseBody.haloCommands?.let { onHaloCommands(it) }
                    responseBody
                }

            } else if (rawResponseCode == 401) {
                // A 401 is reported as an invalid auth token whatever its body says, and the error
                // body is never read.
                throw RequestingError.AuthTokenInvalidError
            } else {
                // Without an error body, only the status code and reason phrase can be reported.
                if (errorBody == null) {
                    throw RequestingError.DownloadHttpError(
                        httpError = HttpStatusError(
                                code = rawResponseCode,
                                message = response.message()
                            )
                    )
                }

                // string() consumes the body stream, so the text is read once and reused in every
                // message below.
                val errorText = errorBody.string()

                // Text that is not valid JSON, or that parses to null (such as empty text),
                // becomes an HTTP error whose message joins the reason phrase and the raw text.
                // trim drops the gap when either part is empty; for example, "Bad Request" with
                // text "" gives "Bad Request".
                val proxyErrorBody = try {
                    gson.fromJson(errorText, ErrorResponse::class.java)
                } catch (exception: JsonParseException) {
                    throw RequestingError.DownloadHttpError(
                        httpError = HttpStatusError(
                            code = rawResponseCode,
                            message = (response.message() + " " + errorText).trim()
                        )
                    )
                } ?: throw RequestingError.DownloadHttpError(
                    httpError = HttpStatusError(
                        code = rawResponseCode,
                        message = (response.message() + " " + errorText).trim()
                    )
                )

                // Valid JSON with no error field, such as {}, is also reported as a plain HTTP
                // error rather than a server error.
                if (proxyErrorBody.error == null) {
                    throw RequestingError.DownloadHttpError(
                        httpError = HttpStatusError(
                            code = rawResponseCode,
                            message = (response.message() + " " + errorText).trim()
                        )
                    )
                }
                // Commands are handed over before the throw so the caller can act on them even
                // though this call fails.
                proxyErrorBody.haloCommands?.let { onHaloCommands(it) }

                proxyErrorBody
            }

            // Both branches that reach this line have already checked that error is non-null, so
            // the assertion holds.
            throw RequestingError.DownloadServerError(
                block = ServerErrorMapper(body.error!!)
            )
        }

        fun buildAuthHeaders(
            token: AuthToken,
            context: Context,
            provisioningSessionId: String?
        ): Map<String, String> {
            // A null session id passes null as the extra headers; otherwise a single extra header
            // carries the id.
            return buildHeaders(
                token,
                context,
                provisioningSessionId?.let {
                    mapOf("X-Amz-Halo-Provisioning-Session-Id" to it)
                }
            )
        }
    }


}
