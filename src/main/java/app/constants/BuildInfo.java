/*
 * Exposes the device's Android SDK level, read once when the class initializes.
 */
package app.constants;

import android.os.Build;

import org.jetbrains.annotations.NotNull;

public final class BuildInfo {
    public static final int sdkInt = Build.VERSION.SDK_INT;
    @NotNull
    public static final BuildInfo instance = new BuildInfo();
}
