package com.amazon.sidewalk.internal.api

import androidx.annotation.Keep

/**
 * The "error" object of a cloud reply: a code such as "CLOUD_DEVICE_NOT_FOUND" and its text.
 */
@Keep
class ErrorReport(
    val code: String,
    val message: String,
)
