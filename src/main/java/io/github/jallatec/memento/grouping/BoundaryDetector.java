package io.github.jallatec.memento.grouping;

import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.config.GroupingConfig;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.OperationType;

import java.util.Objects;
import java.util.Optional;

/**
 * Decides whether a new change still belongs to the player's open operation:
 * dimension, action type, game mode, time, place, the tool in hand, and how big
 * an operation is allowed to grow.
 *
 * <p>The rules are applied in a fixed order and the first one that objects
 * names the boundary, so a single reason is reported rather than a list.
 *
 * <p>The detector never mutates the open operation and never closes it itself.
 *
 * @see OperationGrouper
 * @see GroupingConfig
 * @see BoundaryReason
 */
public final class BoundaryDetector {

	private final GroupingConfig config;

	public BoundaryDetector(GroupingConfig config) {
		this.config = Objects.requireNonNull(config, "config");
	}

	public GroupingConfig config() {
		return config;
	}

	/**
	 * Whether an incoming change is close enough to the open operation to merge
	 * into it.
	 *
	 * @param open        the player's open operation
	 * @param lastContext the context of the last change filed into {@code open}
	 * @param dimension   the dimension of the incoming change
	 * @param context     what the player was doing when it happened
	 * @param position    where it happened
	 * @param timestamp   when it happened, in millis
	 * @return the reason for a boundary, or empty if it still belongs here
	 */
	public Optional<BoundaryReason> detect(Operation open, ActionContext lastContext,
			DimensionRef dimension, ActionContext context, BlockPosition position, long timestamp) {
		// Rules are checked in this order and the first that objects is reported, so a change in
		// another dimension reports DIMENSION_CHANGED even if its time gap is also too long.
		if (!open.dimension().equals(dimension)) {
			return Optional.of(BoundaryReason.DIMENSION_CHANGED);
		}
		if (open.type() != OperationType.forAction(context.action())) {
			return Optional.of(BoundaryReason.OPERATION_TYPE_CHANGED);
		}
		if (open.gameMode() != context.gameMode()) {
			return Optional.of(BoundaryReason.GAME_MODE_CHANGED);
		}
		// This must come before the time-gap test. A negative difference would otherwise always
		// pass the window check.
		if (timestamp < open.endedAt()) {
			return Optional.of(BoundaryReason.CLOCK_WENT_BACKWARDS);
		}
		// The gap is measured from the operation's last change. With a 2000 ms window, a change
		// 2001 ms after the last one splits.
		if (timestamp - open.endedAt() > config.relatedWindowMillis()) {
			return Optional.of(BoundaryReason.TIME_GAP);
		}
		// Duration is measured from the start, so a steady stream of close changes still splits.
		// With a 60000 ms limit, a change at 60001 ms after startedAt splits even if every gap was
		// short.
		if (timestamp - open.startedAt() > config.maxOperationMillis()) {
			return Optional.of(BoundaryReason.DURATION_LIMIT);
		}
		// Both the changed block and the player's own position are measured against the
		// operation's bounding box.
		if (open.boundingBox().chebyshevDistanceTo(position) > config.spatialRadiusBlocks()) {
			return Optional.of(BoundaryReason.SPATIAL_JUMP);
		}
		if (open.boundingBox().chebyshevDistanceTo(context.playerPosition())
				> config.movementRadiusBlocks()) {
			return Optional.of(BoundaryReason.PLAYER_MOVED);
		}
		// With the same hand the item itself changed; otherwise the player switched hands.
		if (config.splitOnHeldItemChange() && !lastContext.sameToolAs(context)) {
			return Optional.of(lastContext.hand() == context.hand()
					? BoundaryReason.HELD_ITEM_CHANGED
					: BoundaryReason.HAND_CHANGED);
		}
		// This uses >=, so with a limit of 100 the 101st change opens a new operation.
		if (open.size() >= config.maxChangesPerOperation()) {
			return Optional.of(BoundaryReason.SIZE_LIMIT);
		}
		return Optional.empty();
	}

	/**
	 * Whether the open operation has gone quiet for long enough to count as
	 * finished.
	 */
	public boolean isIdle(Operation open, long now) {
		// The comparison is strict: an operation quiet for exactly idleTimeoutMillis is not yet
		// idle.
		return now - open.endedAt() > config.idleTimeoutMillis();
	}
}
