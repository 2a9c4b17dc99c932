package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.GameMode;
import io.github.jallatec.memento.api.HandSlot;
import io.github.jallatec.memento.api.PlayerAction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Snapshots the interesting parts of an interaction: the held item, the hand,
 * the player's block position and game mode.
 */
public final class Contexts {

    private Contexts() {}

    /** Captures {@code player}'s current context for a {@code hand} interaction. */
    public static ActionContext of(PlayerAction action, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The registry id of the held item. An empty hand gives the id of air.
        String sourceId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        // Any hand other than the off hand is treated as the main hand.
        HandSlot handSlot = (hand == InteractionHand.OFF_HAND) ? HandSlot.OFF_HAND : HandSlot.MAIN_HAND;
        return new ActionContext(action, sourceId, handSlot, Positions.of(player.blockPosition()), gameModeOf(player));
    }

    /**
     * The active game mode, or {@link GameMode#UNKNOWN} for players that are not
     * server players or whose mode has no counterpart.
     */
    public static GameMode gameModeOf(Player player) {
        // Only a server player carries a game mode here. Any other Player gives UNKNOWN.
        return player instanceof ServerPlayer serverPlayer
                ? switch (serverPlayer.gameMode()) {
                    case SURVIVAL -> GameMode.SURVIVAL;
                    case CREATIVE -> GameMode.CREATIVE;
                    case ADVENTURE -> GameMode.ADVENTURE;
                    case SPECTATOR -> GameMode.SPECTATOR;
                    // A game type with no matching API value also maps to UNKNOWN.
                    default -> GameMode.UNKNOWN;
                }
                : GameMode.UNKNOWN;
    }
}
