package io.github.jallatec.memento.checkpoint;

import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.history.HistoryCursor;

import java.util.Objects;
import java.util.UUID;

/**
 * A named recall point for one player.
 *
 * <p>Deliberately not a copy of the world. A checkpoint remembers which
 * operation was newest when it was made and reverses everything after it;
 * restoring it reinstates nothing old, it removes the player's own changes since.
 *
 * @param id                  stable identity
 * @param player              who the checkpoint belongs to
 * @param dimension           the dimension its operations belong to, captured at
 *                            creation
 * @param createdAt           epoch milliseconds
 * @param cursor              where it sits; for an empty checkpoint this is the
 *                            beginning of the epoch rather than an event
 * @param label               a name up to the configured length
 * @param protectedFromDeletion a protected checkpoint is never evicted and never
 *                            deleted without removing the protection first
 */
public record Checkpoint(
        UUID id,
        UUID player,
        DimensionRef dimension,
        long createdAt,
        HistoryCursor cursor,
        String label,
        boolean protectedFromDeletion) {

    /**
     * Only nulls are checked here. createdAt and label length are not; CheckpointManager checks
     * the label before it builds one.
     */
    public Checkpoint {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(cursor, "cursor");
        Objects.requireNonNull(label, "label");
    }

    public boolean isProtected() {
        return protectedFromDeletion;
    }

    /** A copy with a different name. Checkpoints are immutable; ownership and position do not change. */
    public Checkpoint withLabel(String newLabel) {
        // Keeps id, owner, dimension, cursor, creation time and protection. The new label is
        // stored as given, without stripping or a length check.
        return new Checkpoint(id, player, dimension, createdAt, cursor, newLabel, protectedFromDeletion);
    }

    /** A copy with protection set. */
    public Checkpoint withProtection(boolean value) {
        return new Checkpoint(id, player, dimension, createdAt, cursor, label, value);
    }

    /** Whether {@code requester} owns this checkpoint. */
    public boolean isOwnedBy(UUID requester) {
        // Compares UUID values. A null requester gives false rather than throwing.
        return player.equals(requester);
    }

    @Override
    public String toString() {
        // A UUID string is always 36 characters, so the first eight always exist.
        return "Checkpoint[" + id.toString().substring(0, 8) + " " + label
                + (protectedFromDeletion ? " protected" : "") + " " + cursor + "]";
    }
}
