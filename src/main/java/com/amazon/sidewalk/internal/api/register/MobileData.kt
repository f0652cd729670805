/*
 * Nonce and public-key strings that RegisterRequest serializes as its mobileData field.
 */
package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep

@Keep
class MobileData (val mobileNonce: String, val mobilePublicKey: String)
