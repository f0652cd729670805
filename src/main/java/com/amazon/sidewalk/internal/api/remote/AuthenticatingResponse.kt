/*
 * Certificates, signature, transaction id and request hash returned during authentication, with
 * any error handed to ErrorResponse.
 */
package com.amazon.sidewalk.internal.api.remote

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.ErrorReport
import com.amazon.sidewalk.internal.api.ErrorResponse
import com.google.gson.annotations.SerializedName

@Keep
class AuthenticatingResponse(
    val ed25519Cert : String,
    val p256r1Cert : String,
    val signature : String,
    @SerializedName("transactionID")
    val transactionId : String,
    val requestHash : String,
    error: ErrorReport? = null
)  : ErrorResponse(error = error)
