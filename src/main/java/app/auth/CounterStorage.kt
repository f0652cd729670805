/*
 * Counter-mode store that forwards every EntryStore call to the wrapped store, an InMemoryStorage
 * by default.
 */
package app.auth

class CounterStorage(
    private val storage: EntryStore
) : EntryStore by storage {
    constructor() : this(InMemoryStorage())
}
