package app.scan;

import org.jetbrains.annotations.NotNull;

public final class ProtocolName {
    @NotNull
    public final String name;

    public ProtocolName(int i) {
        String str;
        if (i == 0) {
            str = "BLE";
        } else if (i != 1) {
            str = "Reserved";
        } else {
            str = "ASL";
        }
        name = str;
    }
}
