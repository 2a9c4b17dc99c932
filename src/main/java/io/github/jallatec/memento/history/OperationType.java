package io.github.jallatec.memento.history;

import io.github.jallatec.memento.api.ChangeKind;
import io.github.jallatec.memento.api.PlayerAction;

/**
 * The shape of the work an operation did.
 */
public enum OperationType {
    /** Placing blocks. */
    BUILD,
    /** Breaking blocks. */
    DEMOLISH,
    /** Modifying blocks. */
    MODIFY;

    /**
     * Maps an action to a type. The switch is exhaustive.
     */
    public static OperationType forAction(PlayerAction action) {
        // With no default, a new PlayerAction constant fails to compile here until it is mapped.
        // INTERACT maps to MODIFY.
        return switch (action) {
            case PLACE -> BUILD;
            case BREAK -> DEMOLISH;
            case INTERACT -> MODIFY;
        };
    }

    /**
     * Maps a change kind to a type.
     */
    public static OperationType forKind(ChangeKind kind) {
        // Kinds map one-to-one onto types; this switch has no default either.
        return switch (kind) {
            case PLACE -> BUILD;
            case BREAK -> DEMOLISH;
            case MODIFY -> MODIFY;
        };
    }
}
