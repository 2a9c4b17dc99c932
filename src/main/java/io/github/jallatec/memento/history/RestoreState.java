package io.github.jallatec.memento.history;

/**
 * Whether an operation's effects are currently reflected in the world.
 *
 * <p>Separate from {@link OperationStatus} because the two answer different questions.
 */
public enum RestoreState {
    /**
     * The work is in the world. A new operation starts here.
     */
    PRESENT,
    /**
     * Taken out by undo. markRedone returns the operation to PRESENT.
     */
    UNDONE
}
