/*
 * Maps a format version number to a protocol name string.
 */
package app.scan;

import org.jetbrains.annotations.NotNull;

public final class ProtocolName {
    @NotNull
    public final String name;

    public ProtocolName(int formatVersion) {
        // Version 0 gives "BLE", 1 gives "ASL", and any other value, negatives included, gives
        // "Reserved".
        if (formatVersion == 0) {
            name = "BLE";
        } else if (formatVersion != 1) {
            name = "Reserved";
        } else {
            name = "ASL";
        }
    }
}
