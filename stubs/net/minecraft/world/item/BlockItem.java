// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import standin.Mixins;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(64);
        this.block = block;
    }

    /** Writes the block beyond the clicked face (a two-high block: lower half, then upper) and uses one item outside creative. */
    public InteractionResult place(BlockPlaceContext context) {
        Mixins.head(this, BlockItem.class, "place", context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Always the default state; the game picks facing from the player.
        BlockState state = block.defaultBlockState();
        boolean twoHigh = state.getValue("half") != null;
        // Only air counts as room; the game also replaces blocks such as grass.
        if (!level.getBlockState(pos).isAir() || twoHigh && !level.getBlockState(pos.above()).isAir()) {
            return Mixins.returning(this, BlockItem.class, "place", InteractionResult.FAIL, context);
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
        if (twoHigh) {
            level.setBlock(pos.above(), state.setValue("half", "upper"), Block.UPDATE_ALL);
        }
        Player player = context.getPlayer();
        if (player == null || !player.hasInfiniteMaterials()) {
            context.getItemInHand().shrink(1);
        }
        return Mixins.returning(this, BlockItem.class, "place", InteractionResult.SUCCESS, context);
    }
}
