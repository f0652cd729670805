package app.delim

/**
 * Defaults to zero retries, null timestamp and ama "3.1" unless overridden.
 */
class DataOptions(
    val sourceId: Int,
    val targetId: Int,
    val payload: String,
    var retries: Int = 0,
    var timestamp: Long? = null,
    var ama: String = "3.1",
)
