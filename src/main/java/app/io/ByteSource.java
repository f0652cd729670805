/*
 * Declares a suspending read into the buffer region set by offset and length, completing with an
 * Integer.
 */
package app.io;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ByteSource {
    @Nullable
    Object read(@NotNull byte[] buffer, int offset, int length, @NotNull Continuation<? super Integer> continuation);
}
