/*
 * Removes every entry from the preferences it is given when run as a DataStore edit block.
 */
package app.secure

import androidx.datastore.preferences.core.MutablePreferences

class ClearPreferencesAction : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs.clear()
    }
}
