package app.constants

import android.content.Context

/**
 * Declares no body; context is a plain parameter, not a stored property.
 */
class LocationProvider(context: Context)
