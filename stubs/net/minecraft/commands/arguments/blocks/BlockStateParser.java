// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: the /setblock text form of a state.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.StringJoiner;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only the block state, unlike Minecraft's BlockResult, which also carries the parsed
 * properties and any block-entity data.
 */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** The id, then any properties in name order: {@code minecraft:oak_door[half=upper]}. */
    public static String serialize(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (state.getValues().isEmpty()) {
            return id;
        }
        StringJoiner properties = new StringJoiner(",", "[", "]");
        state.getValues().forEach((name, value) -> properties.add(name + "=" + value));
        return id + properties;
    }

    /** Reads the text form back; an unknown block, property or value, or any block-entity data, fails. */
    public static BlockResult parseForBlock(DefaultedRegistry<Block> blocks, String input, boolean allowNbt)
            throws CommandSyntaxException {
        int open = input.indexOf('[');
        String idText = open < 0 ? input : input.substring(0, open);
        Identifier id;
        try {
            id = Identifier.parse(idText);
        } catch (IllegalArgumentException malformed) {
            throw new CommandSyntaxException("Invalid block id: " + idText);
        }
        if (!blocks.containsKey(id)) {
            throw new CommandSyntaxException("Unknown block type '" + id + "'");
        }
        BlockState state = blocks.getValue(id).defaultBlockState();
        if (open < 0) {
            return new BlockResult(state);
        }
        if (!input.endsWith("]")) {
            throw new CommandSyntaxException("Expected ']' to close the block state properties: " + input);
        }
        String body = input.substring(open + 1, input.length() - 1);
        // A property named twice here takes its last value, where Minecraft's parser rejects the
        // repeat as a duplicate property.
        for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
            int equals = pair.indexOf('=');
            try {
                state = state.setValue(pair.substring(0, Math.max(equals, 0)), pair.substring(equals + 1));
            } catch (IllegalArgumentException unknown) {
                throw new CommandSyntaxException("Block " + id + " does not accept '" + pair + "'");
            }
        }
        return new BlockResult(state);
    }

    public record BlockResult(BlockState blockState) {
    }
}
