package com.amazon.sidewalk.result

/**
 * Sealed, so a when over Success and Failure needs no else; Success always carries both IDs.
 */
sealed class RegisterResult {
    /**
     * Registration succeeded.
     *
     * @property wirelessDeviceId The wireless device ID assigned to the device
     * @property sidewalkId The Sidewalk ID of the registered device
     */
    class Success(
        val wirelessDeviceId: String,
        val sidewalkId: String,
    ) : RegisterResult()

    /**
     * Registration failed.
     *
     * @property exception The causing exception.
     */
    class Failure(val exception: Throwable) : RegisterResult()
}
