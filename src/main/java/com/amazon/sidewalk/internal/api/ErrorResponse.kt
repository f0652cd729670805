/*
 * Open base shape for API error bodies: optional command strings plus an error report.
 */
package com.amazon.sidewalk.internal.api

import androidx.annotation.Keep

@Keep
open class ErrorResponse(
    val haloCommands: List<String>? = null,
    val error: ErrorReport? = null,
)
