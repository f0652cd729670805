package app.flow;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DelayedSource<E> {
    /**
     * Suspending fetch keyed by a long count that may return the suspension marker.
     */
    @Nullable
    Object fetchAt(long entryCount, @NotNull Continuation<? super E> continuation);
}
