package app.secure

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.amazon.sidewalk.internal.api.token.ProfileResponse
import com.amazon.sidewalk.internal.api.token.TokenInfoResponse
import cloud.ProfileService
import app.constants.fetchAuthToken
import app.constants.toRequestError
import errors2.StorageError

/**
 * Concrete wrapper around our encrypted storage layer.
 *
 * @property context The application [Context] handed to the [SecureStore].
 * @property service Retrofit-backed profile API service, used for Amazon tokens.
 * @property ringClientsAPIService Retrofit-backed Ring API; chosen instead when authProvider returns an [AuthToken.Ring] token.
 * @property authProvider Provides the auth token (Amazon or Ring)
 * @property logger Logs the failure if the user ID lookup fails.
 */
class SidewalkIdentityStore(
    private val context: Context,
    private val service: ProfileService,
    private val ringClientsAPIService: RingClientsApiService,
    private val authProvider: SidewalkAuthProvider,
    private val logger: SidewalkLogging
) {

    companion object DeviceUserKeys {
        /**
         * Joins both parts with "-", e.g. "dev1" and "r.42" give "dev1-r.42".
         */
        fun makeKey(deviceId: String, userId: String) = "$deviceId-$userId"
    }

    /**
     * SecureStore is built on first use of store, not when this class is constructed.
     */
    private val storeLazy = lazy { SecureStore(context) }
    private val store: SecureStore get() = storeLazy.value

    fun secureStore(): SecureStore = store

    /**
     * Retrieves the user ID for the current auth token.
     *
     * Behavior:
     * - For an Amazon token whose access token starts with "Atza" (case-insensitive),
     * the `getTokenInfo` endpoint is called to extract the user ID.
     * - For any other Amazon token, the `getProfile` endpoint is used.
     * - For a Ring token, the Ring profile is fetched and its ID is returned with an "r." prefix.
     *
     * @return The shared user ID as a non-null string
     * @throws StorageError.ClearFailure If the network call or response parsing fails.
     */
    suspend fun fetchUserId(): String {
        try {
            return when (val token = fetchAuthToken(authProvider)) {
                is AuthToken.Amazon -> {
                    // The prefix check ignores case, so a token starting "atza" also goes to
                    // getTokenInfo.
                    if (token.accessToken.startsWith("Atza", ignoreCase = true)) {
                        ProfileService.parseResponse(service.getTokenInfo(token.headerValue))
                            .component2().userId
                    } else {
                        ProfileService.parseResponse(service.getProfile(token.headerValue))
                            .component2().userId
                    }
                }
                is AuthToken.Ring -> {
                    // Ring IDs get an "r." prefix, so profile id 42 becomes "r.42" and keys from
                    // Ring accounts take a different form from Amazon ones.
                    RingClientsApiService.ApiClient
                        .unwrap(ringClientsAPIService.fetchProfile(token.headerValue))
                        .component2()
                        .profile.id
                        .let { "r.$it" }
                }
            }
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Fetch user ID failed, e=$e")
            throw StorageError.ClearFailure { e.toRequestError() }
        }
    }

    /**
     * Encrypts and stores raw bytes under key = "$deviceId-$userId".
     * @throws StorageError.DeleteFailure on errors
     */
    suspend fun storeBytes(deviceId: String, bytes: ByteArray) {
        try {
            // The user ID is fetched on every call, so each store makes a network request, and the
            // entry belongs to whichever account the current token resolves to.
            val userId = fetchUserId()
            val key = DeviceUserKeys.makeKey(deviceId, userId)
            store.encrypt(key, bytes)
        } catch (e: Throwable) {
            // A StorageError from fetchUserId is rethrown unchanged, so only other failures are
            // wrapped, and the original throwable stays inside the wrapper.
            throw (e as? StorageError ?: StorageError.DeleteFailure { e })
        }
    }

    /**
     * Loads and decrypts bytes from storage for the given logical key.
     * @throws StorageError.RetrieveFailure on errors.
     */
    suspend fun loadBytes(deviceId: String): ByteArray {
        try {
            val userId = fetchUserId()
            val key = DeviceUserKeys.makeKey(deviceId, userId)
            return store.decrypt(key)
        } catch (e: Throwable) {
            throw (e as? StorageError ?: StorageError.RetrieveFailure { e })
        }
    }

    /**
     * Deletes the stored entry for the given logical key.
     * @throws StorageError.StoreFailure on errors
     */
    suspend fun deleteBytes(deviceId: String) {
        try {
            val userId = fetchUserId()
            val key = DeviceUserKeys.makeKey(deviceId, userId)
            // Remove the IV and data entries stored under the "$deviceId-$userId" alias
            with(SecureStore) {
                // The with block puts SecureStore's companion members in scope, which the
                // dataStore lookup on store.context relies on.
                dataStore(store.context).edit(RemovePreferencesAction(key))
            }
        } catch (e: Throwable) {
            throw (e as? StorageError ?: StorageError.StoreFailure { e })
        }
    }
}
