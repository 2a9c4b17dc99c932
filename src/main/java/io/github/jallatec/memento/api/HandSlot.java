package io.github.jallatec.memento.api;

/**
 * The hand that made an action.
 */
public enum HandSlot {

    /** The dominant hand. */
    MAIN_HAND,

    /** The other hand. */
    OFF_HAND
}
