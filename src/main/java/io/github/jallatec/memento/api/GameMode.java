package io.github.jallatec.memento.api;

/**
 * The rules on which a player was acting.
 */
public enum GameMode {

    SURVIVAL,

    /** Materializing a block needs no item from the player. */
    CREATIVE,

    ADVENTURE,
    SPECTATOR,

    /** A mode this plugin does not distinguish. Treated as not free. */
    UNKNOWN;

    /**
     * Whether materializing a block needs nothing from the player's inventory.
     * Only creative counts as free; an unknown mode does not.
     */
    public boolean materialisationIsFree() {
        // ADVENTURE, SPECTATOR and UNKNOWN all return false. A further free mode would have to be
        // added here.
        return this == CREATIVE;
    }
}
