/*
 * Shares one process-wide SecureRandom through a static field, created when the class is loaded.
 */
package app.crypto;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

public final class SecureRandomHolder {
    @NotNull
    public static final SecureRandomHolder instance = new SecureRandomHolder();
    @NotNull
    public static final SecureRandom random = new SecureRandom();
}
