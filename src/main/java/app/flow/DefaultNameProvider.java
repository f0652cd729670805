/*
 * Supplies the fixed name "default" through one shared NameSupplier instance.
 */
package app.flow;

import org.jetbrains.annotations.NotNull;

public final class DefaultNameProvider implements NameSupplier {
    @Override
    @NotNull
    public final String invoke() {
        return "default";
    }

    @NotNull
    public static final DefaultNameProvider instance = new DefaultNameProvider();
}
