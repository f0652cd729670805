package app.flow;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DelayedSource<E> {
    /**
     * Suspending fetch that waits up to timeoutMs and may return the suspension marker.
     */
    @Nullable
    Object fetchAt(long timeoutMs, @NotNull Continuation<? super E> continuation);
}
