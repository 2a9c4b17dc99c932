// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: hands the player's clicks to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** Uses the held item on the block, on the server (one thread runs both sides). */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return serverPlayer.gameMode.useItemOn(serverPlayer, serverPlayer.level(), serverPlayer.getItemInHand(hand),
                hand, hit);
    }

    /** The stand-in breaks blocks at once: starting to dig destroys the block. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        return serverPlayer.gameMode.destroyBlock(pos);
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        return startDestroyBlock(pos, face);
    }

    public void stopDestroyBlock() {
    }
}
