/*
 * Declares a coroutine-style token fetch that hands back its string through a Kotlin continuation.
 */
package accessory;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TokenProvider {
    @Nullable
    Object fetchToken(@NotNull Continuation<? super String> continuation);
}
