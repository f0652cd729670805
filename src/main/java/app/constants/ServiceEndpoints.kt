/*
 * Resolves the base URL of each cloud service for a network environment and lets one system
 * property override all of them at once.
 */
package app.constants

import com.amazon.sidewalk.NetworkEnvironment

/**
 * Java system property holding one base URL, such as "https://localhost:8443/", that every cloud
 * client (proxy, halo, ring clients, profile) uses instead of its Prod URL. Unset or blank keeps
 * the Prod URLs.
 */
const val ENDPOINT_PROPERTY = "sidewalk.endpoint"

/**
 * The property is read again on every call, so a value set later still takes effect, and a blank
 * value counts as unset. For example, with the property set, all four functions below return that
 * same base URL.
 */
private fun endpointOr(prodUrl: String): String =
    System.getProperty(ENDPOINT_PROPERTY)?.takeIf { it.isNotBlank() } ?: prodUrl

/** Base URL of the provisioning proxy service. */
fun proxyServiceEndpoint(environment: NetworkEnvironment): String = when (environment) {
    NetworkEnvironment.Prod -> endpointOr("https://api.example/")
}

/** Base URL of the halo data-publish service. */
fun haloServiceEndpoint(environment: NetworkEnvironment): String = when (environment) {
    NetworkEnvironment.Prod -> endpointOr("https://halo-datapublish-prod.amazon.com")
}

/** Base URL of the ring clients API. */
fun ringClientsEndpoint(environment: NetworkEnvironment): String = when (environment) {
    NetworkEnvironment.Prod -> endpointOr("https://api.ring.com")
}

/** Base URL of the profile service. */
fun profileServiceEndpoint(environment: NetworkEnvironment): String = when (environment) {
    NetworkEnvironment.Prod -> endpointOr("https://api.amazon.com/")
}
