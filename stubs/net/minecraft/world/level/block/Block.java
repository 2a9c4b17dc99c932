// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with its properties, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import standin.Mixins;

public class Block {
    public static final int UPDATE_ALL = 3;

    /** Property name to its allowed values; the first value is the default. */
    private final SortedMap<String, List<String>> properties;
    private final BlockState defaultState;

    public Block() {
        this(Map.of());
    }

    public Block(Map<String, List<String>> properties) {
        this.properties = new TreeMap<>(properties);
        SortedMap<String, String> defaults = new TreeMap<>();
        this.properties.forEach((name, values) -> defaults.put(name, values.getFirst()));
        this.defaultState = new BlockState(this, defaults);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public SortedMap<String, List<String>> properties() {
        return properties;
    }

    /** What breaking the state drops: the block's item, and nothing from the upper half of a two-high block. */
    public ItemStack drop(BlockState state) {
        return "upper".equals(state.getValue("half")) ? ItemStack.EMPTY
                : new ItemStack(BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this)));
    }

    /** Leaves the stack lying at the centre of the block, for a player nearby to pick up on a later tick. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        Mixins.head(null, Block.class, "popResource", level, pos, stack);
        if (!level.isClientSide() && !stack.isEmpty()) {
            level.drop(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
