/*
 * Holds one device's auth record: transaction ids keyed by Long, plus truncated and optional full
 * smsn.
 */
package app.auth

data class AuthMaterial(
    val deviceRef: String,
    val txIds: Map<Long, String>,
    val truncatedSmsn: String,
    val fullSmsn: String?,
)
