package io.github.jallatec.memento.history;

/** Which direction a {@link RestoreEntry} moved the world. */
public enum RestoreEntryKind {
    /**
     * UNDO takes an operation's work out of the world; REDO puts it back.
     */
    UNDO,
    REDO
}
