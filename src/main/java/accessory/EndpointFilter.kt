/*
 * Supplies endpointIdFilter as the token; the name filter argument is ignored.
 */
package accessory

@Suppress("UNUSED_PARAMETER")
class EndpointFilter(nameFilter: String, val endpointIdFilter: String) : TokenProvider {
    override suspend fun fetchToken(): String = endpointIdFilter
}
