package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;

/**
 * Writes a block state to the game world.
 *
 * <p>This is the boundary through which restores touch the world. Block data that a
 * {@link BlockStateSnapshot} does not capture cannot be reproduced through it.</p>
 */
@FunctionalInterface
public interface WorldMutator {

    /** @return whether the write succeeded */
    boolean setState(DimensionRef dimension, BlockPosition position, BlockStateSnapshot state);
}
