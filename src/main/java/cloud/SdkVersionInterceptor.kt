/*
 * Sets the X-Amz-SDK-API-Version header to the given version on every outgoing request, replacing
 * any existing value.
 */
package cloud

import okhttp3.Interceptor
import okhttp3.Response

class SdkVersionInterceptor(private val sdkApiVersion: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("X-Amz-SDK-API-Version", sdkApiVersion)
            .build()

        return chain.proceed(request)
    }
}
