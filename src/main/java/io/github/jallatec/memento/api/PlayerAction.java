package io.github.jallatec.memento.api;

/**
 * The three things a player makes happen to the world.
 */
public enum PlayerAction {

    /** The player placed a block. */
    PLACE,

    /** The player broke a block. */
    BREAK,

    /** The player interacted with something. */
    INTERACT
}
