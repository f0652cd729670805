/*
 * Registration reply with optional identifiers. It hands haloCommands and error to ErrorResponse
 * instead of keeping them as its own properties.
 */
package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.ErrorReport
import com.amazon.sidewalk.internal.api.ErrorResponse

@Keep
class RegisterResponse(
    val sidewalkId : String? = null,
    val smsn : String? = null,
    haloCommands : List<String>? = null,
    val applicationDeviceId : String? = null,
    error: ErrorReport? = null
) : ErrorResponse(haloCommands, error)
