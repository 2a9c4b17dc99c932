package io.github.jallatec.memento.api;

import java.util.Objects;
import java.util.Set;

/**
 * The complete description of a block at one moment.
 *
 * <p>Not just the block but its state: direction, growth, open/closed, powered,
 * water. In Minecraft a differently oriented oak stair is an entirely different
 * block.
 *
 * <p>Held as the {@code BlockState} string serialization ({@code
 * minecraft:oak_stairs[facing=north,half=bottom]}).
 */
public record BlockStateSnapshot(String descriptor) {

    /** Block ids Minecraft uses for the absence of a block. */
    private static final Set<String> AIR_IDS =
            Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

    /** Empty space. */
    public static final BlockStateSnapshot AIR = new BlockStateSnapshot("minecraft:air");

    /**
     * Rejects null, blank, and any descriptor with a tab or newline. Anything else is kept exactly
     * as given; its bracket syntax is never checked.
     */
    public BlockStateSnapshot {
        Objects.requireNonNull(descriptor, "descriptor");
        if (descriptor.isBlank()) {
            throw new IllegalArgumentException("block state descriptor must not be blank");
        }
        // A tab or newline would split the descriptor across fields.
        if (descriptor.indexOf('\t') >= 0 || descriptor.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(
                    "block state descriptor must be a single field: " + descriptor);
        }
    }

    public static BlockStateSnapshot of(String descriptor) {
        return new BlockStateSnapshot(descriptor);
    }

    /** The block id without its states, for telling a block from a different state of it. */
    public String blockId() {
        // The id ends at the first bracket, so "minecraft:oak_stairs[facing=north]" gives
        // "minecraft:oak_stairs". A descriptor with no bracket is its own id.
        int bracket = descriptor.indexOf('[');
        return bracket < 0 ? descriptor : descriptor.substring(0, bracket);
    }

    /** Whether this describes empty space. */
    public boolean isAir() {
        // Looks at the id without states, so any state of the three air ids counts as air.
        return AIR_IDS.contains(blockId());
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
