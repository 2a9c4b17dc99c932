package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;

import java.util.Optional;

/**
 * Read-only access to the current world, as the safety checks see it.
 */
public interface WorldStateReader {

    /**
     * @return the state currently present at the position, or empty when the world
     *         cannot be read there. The planner treats an absent reading as a reason
     *         to hold back.
     */
    Optional<BlockStateSnapshot> readState(DimensionRef dimension, BlockPosition position);

    /** @return whether the position currently holds a block entity */
    boolean holdsBlockEntity(DimensionRef dimension, BlockPosition position);
}
