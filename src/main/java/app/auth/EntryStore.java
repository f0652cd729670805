/*
 * Defines a store of AuthMaterial entries: bulk replace or append, deletion by a sidewalk id, full
 * clearing and an emptiness check.
 */
package app.auth;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EntryStore {
    void clear();

    void delete(@NotNull String sidewalkId);

    void replaceAll(@NotNull List<AuthMaterial> values);

    boolean isEmpty();

    void appendAll(@NotNull List<AuthMaterial> values);

    /**
     * The three lookups, by transaction UUID, endpoint id or smsn, may each return null.
     */
    @Nullable
    AuthMaterial findByTxUuid(@NotNull String txUuid);

    @Nullable
    AuthMaterial findByEndpointId(@NotNull String endpointId);

    @Nullable
    AuthMaterial findBySmsn(@NotNull String smsn);
}
