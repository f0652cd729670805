package app.auth

import android.content.Context
import app.constants.DeviceIdProvider
import app.constants.fetchAuthToken
import app.constants.isValidHexId
import app.constants.truncateSmsn
import app.constants.toRequestError
import app.crypto.Sha256Hasher
import cloud.HaloService
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.authmaterials.AuthMaterialsRequest
import com.amazon.sidewalk.internal.api.authmaterials.AuthMaterialsResponse
import errors2.AccessoryError
import errors2.AuthMaterialError
import java.util.UUID

class AuthMaterialRepository(
    private val context: Context,
    private val service: HaloService,
    private val authProvider: SidewalkAuthProvider,
    private val logger: SidewalkLogging,
    private val storageManager: AuthMaterialCache
) {
    val cache: AuthMaterialCache get() = storageManager

    /**
     * Builds the default cache from the same context.
     */
    constructor(
        context: Context,
        service: HaloService,
        authProvider: SidewalkAuthProvider,
        logger: SidewalkLogging
    ) : this(
        context = context,
        service = service,
        authProvider = authProvider,
        logger = logger,
        storageManager = AuthMaterialCache(context)
    )

    /**
     * Finds an auth material by Owner ID (SMSN) only.
     *
     * This method prioritizes existing cached data and falls back to a fetch only if necessary.
     */
    suspend fun findAuthMaterial(smsn: String): AuthMaterial {
        // The access token is stored only as a SHA-256 hash, and the cache uses it to check that
        // entries belong to this session. Any failure while fetching the token becomes
        // AuthSyncFailedError.
        val currentTokenHash = try {
            val authToken = fetchAuthToken(authProvider)
            Sha256Hasher.sha256Hex(authToken.accessToken)
        } catch (e: Throwable) {
            throw AuthMaterialError.AuthSyncFailedError { e.toRequestError() }
        }

        // 1. Priority: Try to find from local storage (Time/Counter caches)
        storageManager.findBySmsn(smsn, currentTokenHash)?.let { return it }

        // 2. Fallback: Fetch from server
        // If local cache misses, we fetch new materials from the network
        // without any txId requests.
        val materials = fetchAuthMaterials(emptyList())
        storageManager.update(materials, currentTokenHash)

        // 3. Lookup again from the updated storage
        return storageManager.findBySmsn(smsn, currentTokenHash)
            ?: throw AuthMaterialError.InvalidSmsnError(smsn)
    }

    suspend fun resolveFrameValue(
        frameIndicator: Int,
        txUuid: String,
        endPointId: String?
    ): AuthMaterial {

        val sequenceMode = when (frameIndicator) {
            0x00 -> SequenceMode.TIME_BASE
            0x01 -> SequenceMode.COUNTER_BASE
            // Frame 0x02 returns before any token fetch or cache access, so it never fails with
            // AuthSyncFailedError.
            0x02 -> {
                // The txUuid is used as both device id and smsn, without tx ids or owner id
                return AuthMaterial(
                    deviceRef = txUuid,
                    txIds = mapOf(),
                    truncatedSmsn = txUuid,
                    fullSmsn = null
                )
            }

            else -> throw AccessoryError.BeaconParseError {
                IllegalArgumentException("Invalid frame indicator, txId=$txUuid, frameIndicator=$frameIndicator")
            }
        }

        // 1. Fetch the access token from the auth provider and calculate its SHA-256 hash.
        // This hash is used to verify if the cached data belongs to the current authentication session.
        val currentTokenHash = try {
            val authToken = fetchAuthToken(authProvider)
            Sha256Hasher.sha256Hex(authToken.accessToken)
        } catch (e: Throwable) {
            throw AuthMaterialError.AuthSyncFailedError { e.toRequestError() }
        }
        val material = storageManager.findByTxUuid(sequenceMode, txUuid, currentTokenHash)

        // Fast path --------------------------------------------------------

        if (material != null) {
            return material
        }

        // ------------------------------------------------------------------
        // Slow path: refresh from the service
        // ------------------------------------------------------------------

        // When this mode's storage already holds entries, only the unknown txId is requested and
        // the result is merged in. When it is empty, an empty request list asks for everything,
        // and the cache is fully rebuilt below.
        val txIdRequests = if (!storageManager.isEmpty(sequenceMode)) {
            listOf(
                AuthMaterialsRequest.AuthMaterialRequest(
                    id = UUID.randomUUID().toString(),
                    deviceRef = txUuid,
                    category = "discovered"
                )
            )
        } else {
            emptyList()
        }

        val refreshedMaterials = fetchAuthMaterials(txIdRequests)

        // Update cache
        // If the local storage is empty (txIdRequests is empty), we fully refresh the cache.
        // Otherwise, we merge the new data into the existing non-empty caches.
        if (txIdRequests.isEmpty()) {
            storageManager.update(refreshedMaterials, currentTokenHash)
        } else {
            // Check for token consistency.
            // If the current cache belongs to a different token,
            // we must clear the existing data before writing the new token's data.
            if (storageManager.currentToken != currentTokenHash) {
                if (storageManager.currentToken != null) {
                    storageManager.clear()
                }
                // Establish the new token as the current session.
                storageManager.currentToken = currentTokenHash
            }

            // We append to the existing non-empty cache.
            refreshedMaterials["time-based"]?.let { timeBased ->
                storageManager.timeBasedStorage.appendAll(timeBased)
            }
            refreshedMaterials["counter"]?.let { counter ->
                storageManager.counterStorage.appendAll(counter)
            }
        }

        // Lookup again
        val result =
            if (endPointId != null) {
                // Check for token consistency.
                if (storageManager.currentToken != currentTokenHash) {
                    // If the token does not match, we discard the result, clear the cache
                    // and return null.
                    storageManager.clear()
                    null
                } else {
                    when (sequenceMode) {

                        SequenceMode.TIME_BASE -> storageManager
                            .timeBasedStorage
                            .findByEndpointId(endPointId)

                        SequenceMode.COUNTER_BASE -> storageManager
                            .counterStorage
                            .findByEndpointId(endPointId)
                    }
                }
            } else {
                storageManager.findByTxUuid(
                    type = sequenceMode,
                    txUuid = txUuid,
                    hashedToken = currentTokenHash
                )
            }

        // Final guard: still missing
        return result
            ?: throw AuthMaterialError.NoSidewalkIdError(txUuid, frameIndicator)
    }

    internal suspend fun fetchAuthMaterials(
        authMaterialReq: List<AuthMaterialsRequest.AuthMaterialRequest>
    ): Map<String, List<AuthMaterial>> {
        val deviceId = DeviceIdProvider.getInstallId(context)

        val authMaterials = try {
            val authToken = fetchAuthToken(authProvider)

            val (headers, body) = AuthMaterialsRequest(
                headers = HaloService.buildHeaders(authToken, context, null),
                deviceId = deviceId,
                authMaterial = authMaterialReq
            )

            val response = service.sendSync(
                headers = headers,
                request = body
            )

            HaloService
                .awaitHeaders(
                    response = response
                )
                .second
                .authMaterial
        } catch (e: Throwable) {
            throw AuthMaterialError.AuthSyncFailedError { e.toRequestError() }
        }

        try {
            return authMaterials
                .mapNotNull { material: AuthMaterialsResponse.AuthMaterialResponse ->
                    val smsn = material.smsn

                    // Entries without a valid hex SMSN, or whose category is not "pan"
                    // (case-insensitive), are dropped rather than failing the whole batch.
                    if (smsn == null || !smsn.isValidHexId()) return@mapNotNull null

                    if (!material.category.equals("pan", ignoreCase = true)) return@mapNotNull null

                    material to smsn
                }
                .groupBy(
                    keySelector = { (material, _) ->
                        material.calculationSeed.type
                    },
                    valueTransform = { (material, smsn) ->
                        AuthMaterial(
                            deviceRef = material.deviceRef,
                            txIds = material.calculationSeed.value
                                .zip(material.value)
                                .toMap(),
                            truncatedSmsn = truncateSmsn(smsn),
                            fullSmsn = smsn
                        )
                    }
                )
        } catch (e: Throwable) {
            // Any failure while mapping the response is also reported as AuthSyncFailedError.
            throw AuthMaterialError.AuthSyncFailedError { e }
        }
    }

    fun deleteBySmsn(sidewalkId: String) {
        // The same SMSN is removed from both storages, because a device may be cached under either
        // mode.
        storageManager.timeBasedStorage.delete(sidewalkId)
        storageManager.counterStorage.delete(sidewalkId)
    }

    suspend fun resolveTxId(frameIndicator: Int, txId: String, endPointId: String): String {
        // Only time-based frames map to a txId. Any other indicator returns the input unchanged,
        // without touching the cache or the network.
        if (frameIndicator != 0x00) {
            return txId
        }

        val prefs = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
        val timeDelta = prefs.getLong("delta", 0L)
        // Time is in whole seconds, shifted by the stored delta. When no delta has been saved, it
        // defaults to 0 and the device clock is used as is.
        val now = System.currentTimeMillis() / 1000L
        val adjusted = now + timeDelta

        val material = resolveFrameValue(
            frameIndicator = 0x00,
            txUuid = txId,
            endPointId = endPointId
        )

        val valid = material.txIds
            .filterKeys { it <= adjusted }

        // Picks the entry with the largest key not later than the adjusted time. With keys 1000,
        // 2000 and 3000 and an adjusted time of 2500, the value stored under 2000 is returned. If
        // every key is later, NoTxIdError is thrown.
        return valid.maxByOrNull { it.key }?.value
            ?: throw AuthMaterialError.NoTxIdError(adjusted)
    }
}
