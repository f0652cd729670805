package com.amazon.sidewalk.device

/**
 * A descriptor to match Sidewalk devices.
 */
interface SidewalkDeviceDescriptor {
    /**
     * The device name to filter on if not empty.
     */
    @Deprecated("Use endpointIdFilter instead for device filtering.")
    val nameFilter: String
    /**
     * The endpoint ID to filter on if not empty.
     */
    val endpointIdFilter: String

    /**
     * Returns true if no filters exist.
     */
    fun isEmpty() = (nameFilter.isEmpty() && endpointIdFilter.isEmpty())

    companion object {
        // Both filters default to empty, so create() with no arguments yields a descriptor whose
        // isEmpty() is true.
        fun create(nameFilter: String = "", endpointIdFilter: String = "") =
            object : SidewalkDeviceDescriptor {
                override val nameFilter = nameFilter
                override val endpointIdFilter = endpointIdFilter
            }
    }
}
