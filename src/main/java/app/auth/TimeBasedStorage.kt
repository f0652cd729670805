/*
 * Wraps an entry store with an expiry deadline in epoch seconds, set to the largest txIds key seen
 * by the latest replaceAll. The expiry check compares that deadline with device time plus a
 * seconds offset read from the "time_delta_pref" preferences on each call. Once past the deadline,
 * findByTxUuid clears the wrapped store and returns null, and isEmpty reports true. Other calls,
 * such as findBySmsn, go straight to the wrapped store without the check.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import app.gps.TimeSource

class TimeBasedStorage(
    private val context: Context,
    private val storage: EntryStore
) : EntryStore by storage {

    private var expiryTime: Long = TimeSource.clock.epochSeconds()

    constructor(context: Context) : this(context, InMemoryStorage())

    override fun replaceAll(values: List<AuthMaterial>) {
        val lastTimes = values.flatMap { it.txIds.keys }
        // With no keys the deadline stays unchanged; keys 100 and 160 give expiryTime 160.
        lastTimes.maxOrNull()?.let { expiryTime = it }
        storage.replaceAll(values)
    }

    override fun findByTxUuid(txUuid: String): AuthMaterial? {
        if (isExpired()) {
            storage.clear()
            return null
        }
        return storage.findByTxUuid(txUuid)
    }

    override fun isEmpty(): Boolean {
        return isExpired() || storage.isEmpty()
    }

    private fun isExpired(): Boolean {
        val timeDeltaSharedPref: SharedPreferences = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
        val timeDelta = timeDeltaSharedPref.getLong("delta", 0L) // Currently in secs
        val now = (System.currentTimeMillis() / 1000L) + timeDelta
        // Now 1000 s, delta 30 gives 1030; expiryTime 1020 leaves 10, so expired.
        val expiredSecs = (now - expiryTime).toInt()
        return expiredSecs > 0
    }
}
