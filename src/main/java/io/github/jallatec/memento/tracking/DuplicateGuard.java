package io.github.jallatec.memento.tracking;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;

import java.util.HashSet;
import java.util.Set;

/**
 * Detects exact duplicate changes within one tick: the same dimension, the
 * same position and the same before→after. The set of seen changes is cleared
 * whenever the tick changes. Only the exactly identical duplicate is dropped;
 * intermediate steps such as {@code A→B→A} are kept.
 *
 * <p>The block states are keyed by their descriptor string, which gives correct
 * {@code equals/hashCode}.
 */
public final class DuplicateGuard {

    /**
     * Snapshots are compared by descriptor string only. Two snapshots with equal descriptors count
     * as the same state here.
     */
    private record Seen(DimensionRef dimension, BlockPosition position,
                        String before, String after) {}

    private final Set<Seen> seenThisTick = new HashSet<>();
    /**
     * Long.MIN_VALUE stands for "no tick yet", so the first real tick takes the clearing branch.
     */
    private long currentTick = Long.MIN_VALUE;

    /**
     * @return {@code true} if this change is a duplicate of something already
     *         seen in this tick (the capture should be dropped).
     */
    public boolean isDuplicate(long tick, DimensionRef dimension, BlockPosition position,
                               BlockStateSnapshot before, BlockStateSnapshot after) {
        // Any change of tick clears the set, backwards or forwards. Going back to an earlier tick
        // does not bring its entries back.
        if (tick != currentTick) {
            currentTick = tick;
            seenThisTick.clear();
        }

        // Exact duplicate (same before→after) in this tick = drop.
        return !seenThisTick.add(new Seen(dimension, position,
                before.descriptor(), after.descriptor()));
    }

    /** Resets the state. */
    public void reset() {
        currentTick = Long.MIN_VALUE;
        seenThisTick.clear();
    }
}
