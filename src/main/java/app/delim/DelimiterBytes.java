/*
 * Provides one-byte arrays for the apostrophe, hash and double-quote delimiters; their contents
 * stay writable, so any write is seen by every user.
 */
package app.delim;

import org.jetbrains.annotations.NotNull;

public final class DelimiterBytes {
    @NotNull
    public static final byte[] apostrophe = new byte[]{'\''};
    @NotNull
    public static final byte[] hash = new byte[]{'#'};
    @NotNull
    public static final byte[] doubleQuote = new byte[]{'"'};
}
