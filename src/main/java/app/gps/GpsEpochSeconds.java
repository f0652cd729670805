/*
 * Wraps a long seconds count as a value type whose equality, hash and text depend only on that
 * count.
 */
package app.gps;

import kotlin.jvm.JvmInline;

@JvmInline
public final class GpsEpochSeconds {
    public final long seconds;

    /**
     * For example, 42 gives "GpsEpochSeconds(seconds=42)".
     */
    public static String format(long seconds) {
        return "GpsEpochSeconds(seconds=" + seconds + ")";
    }

    public GpsEpochSeconds(long seconds) {
        this.seconds = seconds;
    }

    @Override
    public final String toString() {
        return format(seconds);
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(seconds);
    }

    @Override
    public final boolean equals(Object other) {
        // Null and objects of any other type are never equal.
        return other instanceof GpsEpochSeconds && seconds == ((GpsEpochSeconds) other).seconds;
    }
}
