/*
 * Keeps auth material in a time-based store and a counter store, both tied to one hashed token.
 * update adopts the token, and each list found under "time-based" or "counter" replaces the
 * matching store. The finders check the token first: a token other than the current one clears
 * everything and returns null, so update must run before any lookup. findBySmsn tries the
 * time-based store before the counter store.
 */
package app.auth

import android.content.Context

class AuthMaterialCache(
    val timeBasedStorage: TimeBasedStorage,
    val counterStorage: CounterStorage
) {
    var currentToken: String? = null

    constructor(context: Context) : this(TimeBasedStorage(context), CounterStorage())

    fun clear() {
        currentToken = null
        timeBasedStorage.clear()
        counterStorage.clear()
    }

    fun update(map: Map<String, List<AuthMaterial>>, hashedToken: String) {
        if (currentToken != hashedToken) {
            // On the first token there is nothing to wipe; a changed token drops the old owner's
            // material before the new lists arrive.
            if (currentToken != null) {
                clear()
            }
            currentToken = hashedToken
        }

        // A missing key leaves that store as it was, while an empty list empties it.
        map["time-based"]?.let { timeBasedStorage.replaceAll(it) }
        map["counter"]?.let { counterStorage.replaceAll(it) }
    }

    fun findByTxUuid(type: SequenceMode, txUuid: String, hashedToken: String): AuthMaterial? {
        if (currentToken != hashedToken) {
            clear()
            return null
        }

        val value = when (type) {
            SequenceMode.TIME_BASE -> timeBasedStorage.findByTxUuid(txUuid)
            SequenceMode.COUNTER_BASE -> counterStorage.findByTxUuid(txUuid)
        }

        return value
    }

    fun findBySmsn(smsn: String, hashedToken: String): AuthMaterial? {
        if (currentToken != hashedToken) {
            clear()
            return null
        }
        return timeBasedStorage.findBySmsn(smsn) ?: counterStorage.findBySmsn(smsn)
    }

    /**
     * Unlike the finders, this skips the token check; the time-based store also reports empty once
     * expired.
     */
    fun isEmpty(type: SequenceMode): Boolean {
        return when (type) {
            SequenceMode.TIME_BASE -> timeBasedStorage.isEmpty()
            SequenceMode.COUNTER_BASE -> counterStorage.isEmpty()
        }
    }
}
