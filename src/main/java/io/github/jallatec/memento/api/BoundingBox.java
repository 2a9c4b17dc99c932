package io.github.jallatec.memento.api;

import java.util.List;

/**
 * An axis-aligned box of blocks. Both corners are inclusive, so a one-block box has min equal to
 * max.
 */
public record BoundingBox(BlockPosition min, BlockPosition max) {

    /** A one-block box. */
    public static BoundingBox of(BlockPosition position) {
        return new BoundingBox(position, position);
    }

    /** The smallest box holding every position; the list must not be empty. */
    public static BoundingBox enclosing(List<BlockPosition> positions) {
        var box = of(positions.getFirst());
        for (var position : positions) {
            box = box.including(position);
        }
        return box;
    }

    /** This box stretched just enough to hold the position. */
    public BoundingBox including(BlockPosition position) {
        return new BoundingBox(
                new BlockPosition(Math.min(min.x(), position.x()), Math.min(min.y(), position.y()), Math.min(min.z(), position.z())),
                new BlockPosition(Math.max(max.x(), position.x()), Math.max(max.y(), position.y()), Math.max(max.z(), position.z())));
    }

    public boolean contains(BlockPosition position) {
        return chebyshevDistanceTo(position) == 0;
    }

    /**
     * How many blocks the position lies outside the box along its farthest axis; 0 inside it.
     * Example: the box x 1..5 and the position (8, 0, 3) inside it on y and z are 3 apart.
     */
    public int chebyshevDistanceTo(BlockPosition position) {
        return Math.max(gap(min.x(), max.x(), position.x()),
                Math.max(gap(min.y(), max.y(), position.y()), gap(min.z(), max.z(), position.z())));
    }

    private static int gap(int low, int high, int value) {
        return value < low ? low - value : value > high ? value - high : 0;
    }
}
