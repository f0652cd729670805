package app.telemetry

/**
 * uuid has no val, so it is only a constructor argument and is not kept.
 */
class KeyBundle(
    uuid: ByteArray,
    val authKey: ByteArray,
    val randomKey: ByteArray,
    val keyVersion: Int,
    val flags: Int,
)
