/*
 * Adds an X-Amz-User-Agent header to every outgoing request, naming the app, its version and the
 * SDK version, with the system http.agent value in between when it is set.
 */
package cloud

import com.amazon.sidewalk.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor(
    private val appName: String,
    private val appVersion: String,
) : Interceptor {

    /**
     * Computed once per instance, on first use. For example, app "Foo" at version 1.2 with no
     * http.agent gives "Foo/1.2 SidewalkMobileSDK/" followed by the SDK version.
     */
    val userAgent: String by lazy {
        val httpAgent = System.getProperty("http.agent")
        if (httpAgent.isNullOrEmpty()){
            "$appName/$appVersion SidewalkMobileSDK/${BuildConfig.VERSION_NAME}"
        } else {
            "$appName/$appVersion $httpAgent SidewalkMobileSDK/${BuildConfig.VERSION_NAME}"
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("X-Amz-User-Agent", userAgent)
            .build()

        return chain.proceed(request)
    }
}
