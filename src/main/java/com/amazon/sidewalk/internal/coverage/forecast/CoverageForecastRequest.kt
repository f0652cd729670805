/*
 * Carries a forecast query: one latitude/longitude point plus the requested link types given as
 * plain strings rather than as CoverageForecastLinkType objects.
 */
package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

@Keep
public class CoverageForecastRequest public constructor(
    public val geoLocation: GeoLocation,
    public val linkTypes: Set<String>
) {
    @Keep
    public class GeoLocation public constructor(
        public val lat: Double,
        public val lon: Double
    )

    @Keep
    internal interface LinkTypes {
        companion object
    }

}
