package io.github.jallatec.memento.history;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.ChangeCause;
import io.github.jallatec.memento.api.ChangeKind;

import java.util.Objects;
import java.util.UUID;

/**
 * One captured block change: a block at a {@link BlockPosition} changed from
 * {@link #before()} to {@link #after()}, credited to {@link #sourcePlayer() a
 * player}, and part of the {@link Operation} named by {@link #operationId()}.
 *
 * <p>The constructor enforces that a change actually changes something and that a
 * player is named whenever the cause has a player behind it.
 *
 * @see ChangeCause
 * @see HistoryManager#append(Change)
 */
public record Change(
		BlockPosition position,
		BlockStateSnapshot before,
		BlockStateSnapshot after,
		UUID sourcePlayer,
		ChangeCause cause,
		long timestamp,
		UUID operationId,
		ResourceDelta delta) {

	public Change {
		Objects.requireNonNull(position, "position");
		Objects.requireNonNull(before, "before");
		Objects.requireNonNull(after, "after");
		Objects.requireNonNull(cause, "cause");
		// A change is only built once its operation is chosen.
		Objects.requireNonNull(operationId, "operationId");
		Objects.requireNonNull(delta, "delta");
		// A no-op carries no information.
		if (before.equals(after)) {
			throw new IllegalArgumentException(
					"a change must actually change something at " + position);
		}
		// A player-caused change with no one to blame is a recording bug, not data.
		if (cause.hasAPlayerBehindIt() && sourcePlayer == null) {
			throw new IllegalArgumentException(
					"a " + cause + " change must name the player at " + position);
		}
	}

	/**
	 * Whether this change may be restored at all. See
	 * {@link ChangeCause#isRestorable()}.
	 */
	public boolean isRestorable() {
		return cause.isRestorable();
	}

	/** Whether this change placed, broke or modified a block, judged by air before and after. */
	public ChangeKind kind() {
		// Air to a different air snapshot counts as MODIFY.
		if (before.isAir()) {
			return after.isAir() ? ChangeKind.MODIFY : ChangeKind.PLACE;
		}
		return after.isAir() ? ChangeKind.BREAK : ChangeKind.MODIFY;
	}
}
