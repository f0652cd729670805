/*
 * Holds a fixed threshold together with a count kept visible across threads.
 */
package app.constants;

public final class SequenceCounter {
    public final int threshold;
    public volatile int count;

    public SequenceCounter(int threshold) {
        this.threshold = threshold;
    }

    /**
     * With no argument the threshold is Integer.MAX_VALUE.
     */
    public SequenceCounter() {
        this(Integer.MAX_VALUE);
    }
}
