/*
 * Enumerates two sequence modes, each carrying a fixed text label.
 */
package app.auth;

import org.jetbrains.annotations.NotNull;

public enum SequenceMode {
    TIME_BASE("time-based"),
    COUNTER_BASE("counter");

    /**
     * For example, COUNTER_BASE carries "counter".
     */
    @NotNull
    public final String label;

    SequenceMode(String label) {
        this.label = label;
    }
}
