// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with values for its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockState {
    private final Block block;
    private final SortedMap<String, String> values;

    public BlockState(Block block, SortedMap<String, String> values) {
        this.block = block;
        this.values = Collections.unmodifiableSortedMap(new TreeMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** The value of a property, or null when the block has no such property. */
    public String getValue(String property) {
        return values.get(property);
    }

    public SortedMap<String, String> getValues() {
        return values;
    }

    /** This state with one property changed; a property or value the block lacks throws. */
    public BlockState setValue(String property, String value) {
        var allowed = block.properties().get(property);
        if (allowed == null || !allowed.contains(value)) {
            throw new IllegalArgumentException(block + " has no " + property + "=" + value);
        }
        SortedMap<String, String> changed = new TreeMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * block.hashCode() + values.hashCode();
    }

    @Override
    public String toString() {
        return BlockStateParser.serialize(this);
    }
}
