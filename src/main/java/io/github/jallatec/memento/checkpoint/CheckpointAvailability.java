package io.github.jallatec.memento.checkpoint;

/**
 * Whether a checkpoint can still be restored in full.
 */
public enum CheckpointAvailability {

    /**
     * Everything it covered is still in history and nothing after it was written
     * off.
     */
    AVAILABLE,

    /**
     * Part of what it covered has been pruned. It can still be restored, but not
     * fully.
     */
    HISTORY_PRUNED,

    /**
     * Its cursor belongs to a different history epoch than the current one, so it
     * cannot be restored.
     */
    FOREIGN_EPOCH,

    /**
     * An operation after it was invalidated rather than undone. It can still be
     * restored, but not fully.
     */
    UNAVAILABLE;

    /**
     * Whether a restore should be offered at all. Everything but a foreign epoch
     * may be restored.
     */
    public boolean allowsRestore() {
        // HISTORY_PRUNED and UNAVAILABLE still allow a restore, only a partial one. FOREIGN_EPOCH
        // is the only refusal.
        return this != FOREIGN_EPOCH;
    }

    /** Whether it cuts the whole way to the moment it was made. */
    public boolean isFullyRestorable() {
        // Every other value means part of the way back is missing or cannot be undone.
        return this == AVAILABLE;
    }
}
