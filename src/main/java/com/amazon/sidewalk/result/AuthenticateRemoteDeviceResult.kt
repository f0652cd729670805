package com.amazon.sidewalk.result

/**
 * Closed set of outcomes: a when over Success and Failure is exhaustive without else, and every
 * Success field is a non-null String.
 */
sealed class AuthenticateRemoteDeviceResult {
    /**
     * Authentication request to the remote device succeeded
     *
     * @property ed25519Cert Remote device ED25519 certificate
     * @property p256r1Cert Remote device P256R1 certificate
     * @property signature Signature
     * @property transactionId Transaction id
     * @property requestHash Request hash
     */
    class Success(
        val ed25519Cert: String,
        val p256r1Cert: String,
        val signature: String,
        val transactionId: String,
        val requestHash: String,
    ) : AuthenticateRemoteDeviceResult()

    /**
     * Authentication request to the remote device failed
     *
     * @property exception The causing exception.
     */
    class Failure(val exception: Throwable) : AuthenticateRemoteDeviceResult()
}
