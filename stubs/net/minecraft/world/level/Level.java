// Stand-in for Minecraft's net.minecraft.world.level.Level: blocks in a map over a flat world (stone up to y 63), and dropped stacks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import standin.Mixins;

public abstract class Level {
    public static final int GROUND_TOP = 63;
    public static final int MIN_Y = -64;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** Every block written so far; positions not here read as the flat world. */
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Stacks lying in the level until a player picks them up. */
    public final List<DroppedItem> drops = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState stored = blocks.get(pos);
        return stored != null ? stored
                : (pos.getY() <= GROUND_TOP ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Applies the state at once, and the other half of a two-high block follows inside it; true when it changed anything. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int maxUpdateDepth) {
        Mixins.head(this, Level.class, "setBlock", pos, state, flags, maxUpdateDepth);
        BlockState before = getBlockState(pos);
        boolean changed = !before.equals(state);
        if (changed) {
            blocks.put(pos.immutable(), state);
            otherHalfFollows(pos, before, state);
        }
        return Mixins.returning(this, Level.class, "setBlock", changed, pos, state, flags, maxUpdateDepth);
    }

    /** The other half takes the new state with its own half, or is destroyed with its drop once this one is gone. */
    private void otherHalfFollows(BlockPos pos, BlockState before, BlockState state) {
        String half = before.getValue("half");
        if (half == null) {
            return;
        }
        boolean lower = half.equals("lower");
        String otherHalf = lower ? "upper" : "lower";
        BlockPos otherPos = pos.above(lower ? 1 : -1);
        BlockState other = getBlockState(otherPos);
        if (!other.is(before.getBlock()) || !otherHalf.equals(other.getValue("half"))) {
            return;
        }
        if (state.is(before.getBlock())) {
            setBlock(otherPos, state.setValue("half", otherHalf), Block.UPDATE_ALL);
        } else {
            setBlock(otherPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            Block.popResource(this, otherPos, other.getBlock().drop(other));
        }
    }

    /** No block in the stand-in holds a block entity. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /** Every chunk counts as loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /** Every chunk counts as loaded, so there is nothing to load. */
    public void getChunk(BlockPos pos) {
    }

    /** The first free y above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = GROUND_TOP;
        while (top >= MIN_Y && getBlockState(new BlockPos(x, top, z)).isAir()) {
            top--;
        }
        for (var entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() == x && pos.getZ() == z && pos.getY() > top && !entry.getValue().isAir()) {
                top = pos.getY();
            }
        }
        return top + 1;
    }

    /** Explosions are not simulated: nothing moves. */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
    }

    public void drop(double x, double y, double z, ItemStack stack) {
        drops.add(new DroppedItem(x, y, z, stack));
    }

    public record DroppedItem(double x, double y, double z, ItemStack stack) {
    }

    public enum ExplosionInteraction {
        TNT
    }
}
