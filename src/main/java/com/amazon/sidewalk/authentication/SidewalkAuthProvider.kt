/*
 * Declares the suspend contract for obtaining an auth token as a SidewalkResult, with a timeout
 * constant and two coroutine dispatchers.
 */
package com.amazon.sidewalk.authentication

import com.amazon.sidewalk.result.SidewalkResult

import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher

/**
 * 5000 ms, that is five seconds.
 */
internal const val OBTAIN_AUTH_TOKEN_TIMEOUT_MILLIS = 5000L

interface SidewalkAuthProvider {
    /**
     * Returns an auth token asynchronously.
     */
    suspend fun getToken(): SidewalkResult<String>

    @Suppress("EXPERIMENTAL_API_USAGE")
    companion object {
        internal val AUTH_DISPATCHER = Executors.newCachedThreadPool().asCoroutineDispatcher()
        // This is a separate executor, so it shares no threads with AUTH_DISPATCHER.
        internal val TIMEOUT_DISPATCHER = Executors.newCachedThreadPool().asCoroutineDispatcher()
    }
}
