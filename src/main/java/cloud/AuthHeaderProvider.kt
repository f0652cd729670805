/*
 * Builds the request header map: a JSON content type, the token's own header pair, the app package
 * name when a context is given, then caller extras.
 */
package cloud

import android.content.Context
import com.amazon.sidewalk.internal.api.token.AuthToken

interface AuthHeaderProvider {
    fun buildHeaders(
        token: AuthToken,
        context: Context?,
        extraHeaders: Map<String, String>?
    ): Map<String, String> {
        return buildMap<String, String> {
            this["Content-Type"] = "application/json"
            this[token.headerKey] = token.headerValue

            context?.let {
                this["X-Auth-AppId"] = it.packageName
            }

            // Put last, so an extra header with the same name replaces any entry above,
            // Content-Type included.
            extraHeaders?.let { putAll(it) }
        }
    }
}
