package io.github.jallatec.memento.history;

/**
 * Where an operation sits in its lifecycle. Whether its work is currently in the world is
 * {@link RestoreState}.
 */
public enum OperationStatus {
    /** Still being built. Changes may be appended. */
    OPEN,
    /** Finished. */
    CLOSED,
    /** Finished, but a restore stopped short. */
    PARTIAL,
    /** Lost its undo/redo capability. */
    INVALIDATED
}
