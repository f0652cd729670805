/*
 * Declares a no-argument supplier of a non-null name string.
 */
package app.flow;

import org.jetbrains.annotations.NotNull;

public interface NameSupplier {
    @NotNull
    String invoke();
}
