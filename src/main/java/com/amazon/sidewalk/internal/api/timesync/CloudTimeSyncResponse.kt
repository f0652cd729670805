/*
 * Time-sync reply carrying a ringnet command and an optional device id.
 */
package com.amazon.sidewalk.internal.api.timesync

import androidx.annotation.Keep

@Keep
class CloudTimeSyncResponse(
    val ringnetCommand: String,
    val deviceId: String? = null,
)
