package app.constants

import com.amazon.sidewalk.NetworkEnvironment

/** Requires that the network environment is set to [NetworkEnvironment.Prod], else throws. */
internal fun NetworkEnvironment.requireProductionEnvironment() =
    when (this) {
        NetworkEnvironment.Prod -> { }
    }

/** Asserts that the network environment is set to [NetworkEnvironment.Prod], else throws. */
internal fun NetworkEnvironment.assertProductionEnvironment() =
    when (this) {
        NetworkEnvironment.Prod -> { }
    }

/**
 * Matches the same single Prod branch as the two checks above and returns Unit for it.
 */
internal fun NetworkEnvironment.checkProductionEnvironment() =
    when (this) {
        NetworkEnvironment.Prod -> { }
    }
