package io.github.jallatec.memento.api;

/**
 * What a change did to a block.
 */
public enum ChangeKind {

    /** A block appeared where there was none. */
    PLACE,

    /** A block vanished. */
    BREAK,

    /**
     * A block changed to a different block, or to the same block in a different
     * state.
     */
    MODIFY
}
