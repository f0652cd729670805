/*
 * Keeps auth entries in a synchronized list and answers each lookup by a linear scan that returns
 * the first match. Calls that iterate wrap themselves in synchronized(entries), because the
 * wrapper locks only single list calls. replaceAll is a clear followed by an addAll, two separate
 * locked calls.
 */
package app.auth

import app.constants.equalsAnyIgnoreCase
import java.util.Collections

class InMemoryStorage : EntryStore {
    private val entries = Collections.synchronizedList<AuthMaterial>(ArrayList())

    override fun clear() {
        this.entries.clear()
    }

    override fun delete(sidewalkId: String) {
        // The iterator is not guarded by the wrapper, so the lock is held for the whole loop;
        // every entry with a matching deviceRef is removed, not just the first.
        synchronized(entries) {
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                val current = iterator.next()
                if (current.deviceRef == sidewalkId) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Replaces all entries, unlike appendAll, which appends without clearing.
     */
    override fun replaceAll(values: List<AuthMaterial>) {
        entries.clear()
        entries.addAll(values.toList())
    }

    override fun appendAll(values: List<AuthMaterial>) {
        entries.addAll(values.toList())
    }

    override fun findByTxUuid(txUuid: String): AuthMaterial? {
        synchronized(entries) {
            // The match ignores case, so a stored "AB12" is found by "ab12", and any of an entry's
            // ids may match.
            return entries.find { it.txIds.any { it.value.equals(txUuid, ignoreCase = true) } }
        }
    }

    override fun findByEndpointId(endpointId: String): AuthMaterial? {
        synchronized(entries) {
            return entries.find { it.deviceRef == endpointId }
        }
    }

    override fun findBySmsn(smsn: String): AuthMaterial? {
        synchronized(entries) {
            // listOfNotNull drops a null fullSmsn, so entries without one can match only on
            // truncatedSmsn.
            return entries.find { smsn.equalsAnyIgnoreCase(listOfNotNull(it.truncatedSmsn, it.fullSmsn)) }
        }
    }

    override fun isEmpty(): Boolean {
        return entries.isEmpty()
    }
}
