/*
 * Holds forecast values keyed by link-type name strings, each value typed Any.
 */
package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

@Keep
public class CoverageForecastResponse public constructor(
    public val forecastsByLinkType: Map<String, Any>
)
