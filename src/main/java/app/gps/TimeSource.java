package app.gps;

import kotlin.jvm.JvmInline;

import org.jetbrains.annotations.NotNull;

@JvmInline
public final class TimeSource {
    @NotNull
    public static final SystemClock2 clock = new SystemClock2();

    public static final class SystemClock2 {
        public final long epochSeconds() {
            // Counts from the Unix epoch, and the division drops milliseconds, so 1999 ms gives 1.
            return System.currentTimeMillis() / 1000L;
        }
    }
}
