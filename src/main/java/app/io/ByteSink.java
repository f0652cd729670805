/*
 * Declares a byte writer whose write takes an array plus a length, and a flush step.
 */
package app.io;

import org.jetbrains.annotations.NotNull;

public interface ByteSink {
    void write(@NotNull byte[] bytes, int length);
    void flush();
}
