package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.BlockPosition;

import net.minecraft.core.BlockPos;

/** Converts Minecraft block positions to MEMENTO's own coordinate type. */
public final class Positions {

    private Positions() {
    }

    /**
     * Coordinates are copied unchanged: (1, -64, 3) stays (1, -64, 3).
     */
    public static BlockPosition of(BlockPos position) {
        return new BlockPosition(position.getX(), position.getY(), position.getZ());
    }
}
