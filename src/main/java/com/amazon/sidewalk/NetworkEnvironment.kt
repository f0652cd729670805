/*
 * Lists the network environments; the Sidewalk facade always passes SidewalkSdk this one.
 */
package com.amazon.sidewalk

enum class NetworkEnvironment {
    /**
     * Sole value.
     */
    Prod
}
