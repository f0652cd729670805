/*
 * Sets fixed data options: partner id 0 and ama version 3.1.
 */
package app.telemetry

import app.delim.DataOptions

object DataVersionInitializer : (DataOptions) -> Unit {

    override fun invoke(data: DataOptions) {
        with(data) {
            partnerId = 0
            ama = "3.1"
        }
    }

}
