// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's breaking and using of blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import standin.Mixins;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    protected ServerLevel level;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.level();
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** False when the player already is in that mode. */
    public boolean changeGameModeForPlayer(GameType gameMode) {
        boolean changed = gameMode != gameModeForPlayer;
        gameModeForPlayer = gameMode;
        return changed;
    }

    /** Writes air, then (outside creative) drops the block's item where it stood. */
    public boolean destroyBlock(BlockPos pos) {
        Mixins.head(this, ServerPlayerGameMode.class, "destroyBlock", pos);
        BlockState state = level.getBlockState(pos);
        // Only air and spectators stop the break; the game also refuses adventure players not
        // allowed to break the block.
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR) {
            return Mixins.returning(this, ServerPlayerGameMode.class, "destroyBlock", false, pos);
        }
        boolean removed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (removed && !player.hasInfiniteMaterials()) {
            // Drops the block's own item whatever the tool, with no loot table.
            Block.popResource(level, pos, state.getBlock().drop(state));
        }
        return Mixins.returning(this, ServerPlayerGameMode.class, "destroyBlock", removed, pos);
    }

    /** A click on a block: a block with a powered or open property toggles, otherwise a block item in hand is placed. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hitResult) {
        Mixins.head(this, ServerPlayerGameMode.class, "useItemOn", player, level, stack, hand, hitResult);
        InteractionResult result = InteractionResult.PASS;
        BlockPos pos = hitResult.getBlockPos();
        BlockState clicked = level.getBlockState(pos);
        // Any block with a powered or open property flips, even for a sneaking player holding an
        // item; the game asks the block itself.
        String toggled = clicked.getValue("powered") != null ? "powered" : "open";
        String value = clicked.getValue(toggled);
        if (gameModeForPlayer != GameType.SPECTATOR) {
            if (value != null) {
                level.setBlock(pos, clicked.setValue(toggled, String.valueOf(!Boolean.parseBoolean(value))), Block.UPDATE_ALL);
                result = InteractionResult.SUCCESS;
            } else if (stack.getItem() instanceof BlockItem item) {
                result = item.place(new BlockPlaceContext(level, player, hand, stack, hitResult));
            }
        }
        return Mixins.returning(this, ServerPlayerGameMode.class, "useItemOn", result, player, level, stack, hand, hitResult);
    }
}
