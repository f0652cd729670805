/*
 * Deletes the IV and data entries kept for one alias when run as a DataStore edit block, leaving
 * other aliases' entries alone.
 */
package app.secure

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

class RemovePreferencesAction(private val keyAlias: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Keys are built as alias plus suffix, the same way SecureStore writes them; otherwise
        // nothing is removed.
        val ivKeyName = keyAlias.plus(SecureStore.KeyHelper.IV)
        prefs -= stringPreferencesKey(ivKeyName)

        val dataKeyName = keyAlias.plus(SecureStore.KeyHelper.DATA)
        prefs -= stringPreferencesKey(dataKeyName)
    }
}
