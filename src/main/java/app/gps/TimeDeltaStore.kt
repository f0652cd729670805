/*
 * Stores a time delta under "delta" in private shared preferences, overwriting any earlier value;
 * apply() writes asynchronously.
 */
package app.gps

import android.content.Context

object TimeDeltaStore {
    fun storeTimeDelta(context: Context, timeDelta: Long) {
        val sharedPreferences = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
        sharedPreferences.edit().putLong("delta", timeDelta).apply()
    }
}
