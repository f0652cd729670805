/*
 * Declares a source that exposes its elements as a Kotlin Flow.
 */
package app.flow;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;

public interface FlowSource<E> {
    @NotNull
    Flow<E> asFlow();
}
