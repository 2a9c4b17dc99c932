package io.github.jallatec.memento.api;

import java.util.Objects;

/**
 * Identity of the action behind an operation: the swing, not its consequences.
 *
 * @param action         the kind of action the player performed
 * @param heldItemId     the item name held at the time
 * @param hand           which hand made it
 * @param playerPosition where the player was stood when they acted
 * @param gameMode       the rules on which the action was made
 */
public record ActionContext(
        PlayerAction action,
        String heldItemId,
        HandSlot hand,
        BlockPosition playerPosition,
        GameMode gameMode) {

    /**
     * All five parts are required; a null one fails here with a NullPointerException naming the
     * field.
     */
    public ActionContext {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(heldItemId, "heldItemId");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(playerPosition, "playerPosition");
        Objects.requireNonNull(gameMode, "gameMode");
    }

    /**
     * True if this action and {@code other} were made with the same item by the
     * same hand. Matching is exact.
     */
    public boolean sameToolAs(ActionContext other) {
        // Compares only hand and item name, not action, position or mode. Item names must match
        // character for character, case included. Passing a null other throws.
        return hand == other.hand && heldItemId.equals(other.heldItemId);
    }
}
