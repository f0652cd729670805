/*
 * Immutable address of an ASL command. Packet writes code in six bits, and writes class and id
 * only when code is above 59.
 */
package app.transport;

/**
 * Plain holder of the 6-bit address code, the command class and the command id, with no range
 * checks.
 */
public final class CommandAddress {
    public final int code;
    public final int commandClass;
    public final int commandId;

    public CommandAddress(int code, int commandClass, int commandId) {
        this.code = code;
        this.commandClass = commandClass;
        this.commandId = commandId;
    }
}
