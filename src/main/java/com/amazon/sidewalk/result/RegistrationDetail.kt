package com.amazon.sidewalk.result

/**
 * Details for registration.
 */
sealed class RegistrationDetail {
    /**
     Registration succeeded.
     */
    object RegistrationSucceeded : RegistrationDetail()

    /**
     Device is already registered.
     */
    object AlreadyRegistered : RegistrationDetail()
}
