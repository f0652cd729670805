package app.constants

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * Gives the phone's last known location for coverage logs.
 */
class LocationProvider(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The newest fix any enabled provider holds; null without one or without the location
     * permission.
     */
    @SuppressLint("MissingPermission")
    fun lastKnownLocation(): Location? = try {
        locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (_: SecurityException) {
        null
    }
}
