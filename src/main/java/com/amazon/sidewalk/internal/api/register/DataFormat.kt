/*
 * Type-and-version pair that RegisterRequest serializes as its dataFormat field.
 */
package com.amazon.sidewalk.internal.api.register

import androidx.annotation.Keep

@Keep
class DataFormat(val type: String, val version: Int)
