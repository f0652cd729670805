package app.delim

/**
 * Defaults to zero partnerId, null timestamp and ama "3.1" unless overridden.
 */
class DataOptions(
    val applicationId: Int,
    val rssi: Int,
    val payload: String,
    var partnerId: Int = 0,
    var timestamp: Long? = null,
    var ama: String = "3.1",
)
