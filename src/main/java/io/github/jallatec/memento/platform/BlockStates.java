package io.github.jallatec.memento.platform;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.jallatec.memento.api.BlockStateSnapshot;

import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-state serialization as text.
 *
 * <p>Minecraft ships its own text form for block states — the one
 * {@code /setblock} accepts — so a state can be stored as a string and rebuilt
 * without bespoke encoding for every property.</p>
 */
public final class BlockStates {

    private BlockStates() {}

    /** Snapshots a block state as its text form. */
    public static BlockStateSnapshot snapshot(BlockState state) {
        // This is the same text /setblock accepts: the block id followed by its properties in
        // brackets.
        return BlockStateSnapshot.of(BlockStateParser.serialize(state));
    }

    /**
     * Rebuilds a block state from its text form.
     *
     * <p>The block id comes from the descriptor itself
     * ({@code minecraft:oak_door[facing=east]}), and the block has to be
     * registered: a descriptor that does not parse is rejected rather than
     * substituted.</p>
     *
     * @return the state, or empty when the descriptor no longer parses
     */
    public static Optional<BlockState> parse(BlockStateSnapshot snapshot) {
        try {
            // The false argument refuses block-entity data in the descriptor, so only the id and
            // properties are read.
            return Optional.of(BlockStateParser
                    .parseForBlock(BuiltInRegistries.BLOCK, snapshot.descriptor(), false)
                    .blockState());
        } catch (CommandSyntaxException exception) {
            // An unknown block or a bad property yields empty. It never falls back to some default
            // state.
            return Optional.empty();
        }
    }
}
