package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;

import java.util.Objects;

/**
 * A single write: make one block position hold {@code target}, where it is expected
 * to hold {@code expectedCurrent}.
 */
public record RestoreStep(
        DimensionRef dimension,
        BlockPosition position,
        BlockStateSnapshot expectedCurrent,
        BlockStateSnapshot target
) {
    /**
     * All four are required, so a step always names both what it expects at the position and what
     * it writes there.
     */
    public RestoreStep {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(expectedCurrent, "expectedCurrent");
        Objects.requireNonNull(target, "target");
    }
}
