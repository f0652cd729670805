package app.constants

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

object DeviceIdProvider {
    fun getInstallId(context: Context): String {
        val sharedPref: SharedPreferences = context.getSharedPreferences("uuid_pref", Context.MODE_PRIVATE)
        var trimmedUUID = sharedPref.getString("uuid_trimmed", "")

        // A missing or empty stored value creates a new id of 32 hex characters, saved
        // asynchronously by apply.
        if (trimmedUUID.isNullOrEmpty()) {
            // Generate a new UUID
            val uuid = UUID.randomUUID().toString()

            // Remove all hyphens from the UUID
            trimmedUUID = uuid.replace("-", "")

            // Store the trimmed UUID in SharedPreferences
            sharedPref.edit().putString("uuid_trimmed", trimmedUUID).apply()
        }

        return trimmedUUID
    }
}
