package io.github.jallatec.memento.tracking;

import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.ChangeCause;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.history.ResourceDelta;

import java.util.Objects;
import java.util.UUID;

/**
 * A not-yet-recorded change — the captured fact that "the block changed here
 * from X to Y" together with its metadata.
 *
 * <p>It carries everything except the owning operation to the
 * {@link ChangeRecorder}, which only decides <em>whether</em> the change is
 * accepted; the grouper decides <em>under which operation</em>.
 */
public record PendingChange(
        DimensionRef dimension,
        BlockPosition position,
        BlockStateSnapshot before,
        BlockStateSnapshot after,
        UUID player,
        ChangeCause cause,
        long timestamp,
        ActionContext context,
        ResourceDelta delta
) {

    /**
     * Player and timestamp are not checked. A null player is allowed, and ChangeRecorder rejects
     * it only for PLAYER_DIRECT.
     */
    public PendingChange {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(after, "after");
        Objects.requireNonNull(cause, "cause");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(delta, "delta");
    }

    /** PLAYER_DIRECT change — a player's action; {@code player} may be null. Resource unknown. */
    public static PendingChange byPlayer(DimensionRef dimension, BlockPosition position,
                                         BlockStateSnapshot before, BlockStateSnapshot after,
                                         UUID player, long timestamp, ActionContext context) {
        // Without an explicit delta, a player change carries ResourceDelta.UNKNOWN, not NONE.
        return byPlayer(dimension, position, before, after, player, timestamp, context, ResourceDelta.UNKNOWN);
    }

    /** PLAYER_DIRECT change with a known resource delta. */
    public static PendingChange byPlayer(DimensionRef dimension, BlockPosition position,
                                         BlockStateSnapshot before, BlockStateSnapshot after,
                                         UUID player, long timestamp, ActionContext context,
                                         ResourceDelta delta) {
        return new PendingChange(dimension, position, before, after, player,
                ChangeCause.PLAYER_DIRECT, timestamp, context, delta);
    }

    /** SYSTEM_CONSEQUENCE change — a system/entity consequence; no responsible player needed. Resource NONE. */
    public static PendingChange consequenceOf(DimensionRef dimension, BlockPosition position,
                                              BlockStateSnapshot before, BlockStateSnapshot after,
                                              UUID player, long timestamp, ActionContext context) {
        // A consequence always carries ResourceDelta.NONE, whatever caused it. The player may be
        // null and the change is still accepted.
        return new PendingChange(dimension, position, before, after, player,
                ChangeCause.SYSTEM_CONSEQUENCE, timestamp, context, ResourceDelta.NONE);
    }

    /**
     * Whether the state stayed the same (before == after). Such a change is not
     * worth recording.
     */
    public boolean changesNothing() {
        // This uses BlockStateSnapshot.equals, whereas DuplicateGuard compares descriptor strings.
        // The two checks agree only if equal snapshots have equal descriptors.
        return before.equals(after);
    }
}
