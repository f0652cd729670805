/*
 * Supplies current wall-clock time in whole seconds through a shared EpochClock.
 */
package app.gps;

import kotlin.jvm.JvmInline;

import org.jetbrains.annotations.NotNull;

@JvmInline
public final class TimeSource {
    @NotNull
    public static final EpochClock clock = new EpochClock();

    public static final class EpochClock {
        public final long epochSeconds() {
            // Integer division drops the milliseconds, so 12,999 ms gives 12 seconds.
            return System.currentTimeMillis() / 1000L;
        }
    }
}
