/*
 * Sealed link-type base whose private constructor holds the type's string form.
 */
package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

@Keep
public sealed class CoverageForecastLinkType private constructor(
    public val string: String,
) {
    public companion object
}
