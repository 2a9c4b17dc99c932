package io.github.jallatec.memento.history;

import java.util.Objects;
import java.util.UUID;

/**
 * One undo or redo event in the player's restore log.
 *
 * <p>This is the audit counterpart to an operation: the operation is the work, the entry is the
 * fact that somebody asked for it to be undone or redone. It carries no positions.
 */
public record RestoreEntry(
        UUID id,
        RestoreEntryKind kind,
        UUID operationId,
        UUID requester,
        long timestamp,
        int blocksRestored,
        int blocksSkipped) {

    /**
     * Timestamp and block counts are taken as given, with no range checks.
     */
    public RestoreEntry {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(requester, "requester");
    }

    /** Convenience for constructing a fresh entry. */
    public static RestoreEntry of(
            RestoreEntryKind kind,
            UUID operationId,
            UUID requester,
            long timestamp,
            int restored,
            int skipped) {
        // Each call draws a new random id, so equal arguments still give unequal entries.
        return new RestoreEntry(
                UUID.randomUUID(), kind, operationId, requester, timestamp, restored, skipped);
    }

    /** Whether the pass put back less than it was asked for. */
    public boolean wasPartial() {
        // A pass that restored 0 and skipped 0 is not partial.
        return blocksSkipped > 0;
    }
}
