package io.github.jallatec.memento.api;

/**
 * What made a change, which is what decides whether the plugin can undo it.
 *
 * <p>Order is by how far removed the cause is from the player.
 */
public enum ChangeCause {

    /**
     * The player did this directly: place, break, modify. The only cause that
     * is restorable.
     */
    PLAYER_DIRECT,

    /**
     * Something the system did as the consequence of something the player did.
     * Not restorable, but a player is behind it.
     */
    SYSTEM_CONSEQUENCE,

    /** Something with no player behind it. */
    SYSTEM;

    /**
     * Whether this plugin is allowed to reverse a change of this cause. Only
     * {@link #PLAYER_DIRECT} is.
     */
    public boolean isRestorable() {
        // Restorable implies a player is behind the change, but not the reverse.
        // SYSTEM_CONSEQUENCE has a player behind it and still cannot be restored.
        return this == PLAYER_DIRECT;
    }

    /**
     * Whether a player is responsible for the change, directly or through whatever
     * they set off.
     */
    public boolean hasAPlayerBehindIt() {
        // SYSTEM is the only cause that returns false.
        return this == PLAYER_DIRECT || this == SYSTEM_CONSEQUENCE;
    }
}
