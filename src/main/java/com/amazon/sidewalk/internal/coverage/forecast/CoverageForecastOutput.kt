/*
 * Holds forecast values keyed by CoverageForecastLinkType objects, with each value untyped.
 */
package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

@Keep
public class CoverageForecastOutput public constructor(
    public val forecastsByLinkType: Map<CoverageForecastLinkType, Any>
)
