package io.github.jallatec.memento.history;

import java.util.UUID;

/**
 * Whether compaction is allowed to destroy a player's undo/redo information.
 *
 * <p>This port declares how far back each player may still need history.
 */
public interface RequiredHistory {

    /**
     * Where the player's history still needed begins: operations with a sequence after this one
     * may still be undone or redone, so they must survive compaction.
     */
    long lowestRequiredSequenceFor(UUID player);

    /** A policy that requires nothing — compaction may drop anything. */
    RequiredHistory NONE = player -> Long.MAX_VALUE;
}
