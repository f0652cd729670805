/*
 * Declares a suspending sink that takes one DecodedFrame per call and completes with Unit through
 * its continuation.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EventSink {
    @Nullable
    Object emit(@NotNull DecodedFrame frame, @NotNull Continuation<? super Unit> continuation);
}
