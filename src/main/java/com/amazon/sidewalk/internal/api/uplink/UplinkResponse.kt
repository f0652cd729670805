/*
 * Holds the message strings returned for an uplink, empty when constructed without arguments.
 */
package com.amazon.sidewalk.internal.api.uplink

import androidx.annotation.Keep

@Keep
class UplinkResponse(val messages: List<String> = emptyList())
