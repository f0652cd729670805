/*
 * Declares the Halo cloud REST calls as Retrofit suspend functions, and a companion that builds
 * the client and turns each Response into either headers plus body or a RequestingError. Callers
 * build headers with buildHeaders, make a call, then pass the Response to unwrapWithHeaders or
 * awaitHeaders. checkResponse throws for every non-2xx result. Before it throws, it hands any
 * haloCommands found in a JSON error body to the listener. One lenient Gson instance backs both
 * the Retrofit converter and error-body parsing.
 */
package cloud

import android.content.Context
import app.constants.getAppName
import app.constants.getAppVersionName
import app.constants.haloServiceEndpoint
import com.amazon.sidewalk.NetworkEnvironment
import com.amazon.sidewalk.internal.api.ErrorResponse
import com.amazon.sidewalk.internal.api.authmaterials.AuthMaterialsResponse
import com.amazon.sidewalk.internal.api.coverage.CoverageLogObj
import com.amazon.sidewalk.internal.api.coverage.CoverageResultObj
import com.amazon.sidewalk.internal.api.coverage.CoverageSessionObj
import com.amazon.sidewalk.internal.api.timesync.CloudTimeSyncResponse
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.amazon.sidewalk.internal.api.uplink.UplinkResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import errors2.HttpStatusError
import errors2.RequestingError
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

interface HaloService {

    /**
     * The first four calls take a raw JsonObject body, so the caller builds the request shape
     * itself.
     */
    @POST("/api/v1/halo/datapublish/mobile/gateway/get-time")
    suspend fun getCloudTime(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject
    ):Response<CloudTimeSyncResponse>

    @POST("/api/v1/halo/datapublish/mobile/end-node/get-time")
    suspend fun getEndNodeTime(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject
    ):Response<CloudTimeSyncResponse>

    @POST("/api/v1/halo/datapublish/mobile/end-node/uplink")
    suspend fun sendUplink(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject
    ):Response<UplinkResponse>

    @POST("/api/v1/halo/datapublish/mobile/sync")
    suspend fun sendSync(
        @HeaderMap headers: Map<String, String>,
        @Body request: JsonObject
    ):Response<AuthMaterialsResponse>

    /**
     * Sends no body; only txId in the path names the device.
     */
    @POST("/api/v1/halo/sniffer/device/{txId}/start-pktlogs")
    suspend fun startPktLogs(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String
    ): Response<CoverageSessionObj>

    @POST("/api/v1/halo/sniffer/device/{txId}/stop-pktlogs")
    suspend fun stopPktLogs(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body obj: CoverageSessionObj
    ): Response<Void>

    @POST("/api/v1/halo/sniffer/device/{txId}/pktlog")
    suspend fun uploadPktLog(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body obj: CoverageLogObj
    ): Response<Void>

    @POST("/api/v1/halo/sniffer/device/{txId}/results")
    suspend fun uploadResults(
        @HeaderMap headers: Map<String, String>,
        @Path("txId") txId: String,
        @Body obj: CoverageResultObj
    ): Response<Void>

    /**
     * Implementing AuthHeaderProvider on the companion lets callers write
     * HaloService.buildHeaders(...) without an instance.
     */
    companion object HaloServiceFactory : AuthHeaderProvider {

        // Lenient parsing accepts slightly malformed JSON in both success and error bodies.
        val gson: Gson = GsonBuilder().setLenient().create()

        // Each call builds a new OkHttp client and Retrofit instance; baseUrl defaults to the
        // production endpoint.
        fun create(
            context: Context,
            baseUrl: String = haloServiceEndpoint(NetworkEnvironment.Prod)
        ): HaloService {

            val okHttpClient = OkHttpClient.Builder().apply {
                connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                addInterceptor(
                    UserAgentInterceptor(
                        context.getAppName(),
                        context.getAppVersionName()
                    )
                )

            }.build()

            return Retrofit.Builder().baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(HaloService::class.java)

        }

        override fun buildHeaders(
            token: AuthToken,
            context: Context?,
            extraHeaders: Map<String, String>?
        ): Map<String, String> {
            // Plain delegation to the interface default; no Halo-specific headers are added.
            return super.buildHeaders(token, context, extraHeaders)
        }

        suspend fun <T> checkResponse(
            response: Response<T>,
            uplinkCommandsListener: suspend (List<String>) -> Unit
        ): Headers {

            val code = response.code()
            // Read before the success check. A ResponseBody can be consumed only once, so this
            // string is the only copy used below; it is null for successful responses.
            val errorText = response.errorBody()?.string()

            if (response.isSuccessful)
                return response.headers()

            // A 401 is reported as an invalid token whatever its body says, so the listener never
            // sees commands from a 401.
            if (code == 401)
                throw RequestingError.AuthTokenInvalidError

            // With no error body, only the status code and reason phrase are reported.
            if (errorText == null) {
                throw RequestingError.DownloadHttpError(
                    httpError = HttpStatusError(
                        code = code,
                        message = response.message()
                    )
                )
            }

            // Non-JSON text raises JsonParseException and becomes an HTTP error joining message
            // and body. For example, 500 "Internal Server Error" with body "oops" gives "Internal
            // Server Error oops". Other exceptions propagate unchanged.
            kotlin.runCatching {
                gson.fromJson(errorText, ErrorResponse::class.java)

            }.fold(
                onFailure = {
                    if (it !is JsonParseException) throw it
                    throw RequestingError.DownloadHttpError(
                        httpError = HttpStatusError(
                            code = code,
                            message = "${response.message()} $errorText".trim()
                        )
                    )
                },
                onSuccess = { raw ->
                    if (raw?.error == null) {
                        // Valid JSON without an error field is handled like unparsable text, and
                        // so is an empty body, for which fromJson returns null.
                        throw RequestingError.DownloadHttpError(httpError = HttpStatusError(code, "${response.message()} $errorText".trim()))
                    }

                    raw.run {

                        // The commands reach the caller even though the call fails. An exception
                        // from the listener replaces the server error below.
                        if (haloCommands != null) {
                            uplinkCommandsListener.invoke(haloCommands)
                        }

                        // error was null-checked above. The mapper object itself is passed, not a
                        // mapped result.
                        throw  RequestingError.DownloadServerError(block = ServerErrorMapper(error!!))

                    }

                }
            )

        }

        // Returns headers and body of a successful response. Throws whatever checkResponse throws,
        // or InvalidResponseError when a 2xx carries no body.
        suspend fun <T> unwrapWithHeaders(
            response: Response<T>,
            uplinkCommandsListener: suspend (List<String>) -> Unit
        ): Pair<Headers, T> {
            val headers = checkResponse(response, uplinkCommandsListener)
            val body = response.body()
                ?: throw RequestingError.InvalidResponseError(block = EmptyHaloResponseSupplier)
            return headers to body
        }

        // Same as unwrapWithHeaders, but any haloCommands in error bodies are discarded.
        suspend fun <T> awaitHeaders(response: Response<T>): Pair<Headers, T> =
            unwrapWithHeaders(response) { }

    }

}
