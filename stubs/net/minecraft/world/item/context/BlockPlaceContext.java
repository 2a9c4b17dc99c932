// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: who places what where.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemInHand;
    private final BlockHitResult hitResult;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemInHand, BlockHitResult hitResult) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemInHand = itemInHand;
        this.hitResult = hitResult;
    }

    public Level getLevel() {
        return level;
    }

    /** May be null when no player places the block. */
    public Player getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    /** The block beyond the clicked face. */
    public BlockPos getClickedPos() {
        // The game instead returns the clicked position itself when that block can be replaced,
        // such as grass; this stub never does.
        return hitResult.getBlockPos().relative(hitResult.getDirection());
    }
}
