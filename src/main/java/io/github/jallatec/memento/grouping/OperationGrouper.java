package io.github.jallatec.memento.grouping;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.ChangeCause;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.config.GroupingConfig;
import io.github.jallatec.memento.history.Change;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.OperationType;
import io.github.jallatec.memento.history.ResourceDelta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Decides which operation every captured change belongs to, and opens and closes
 * operations in {@link HistoryManager}.
 *
 * <h2>Lifecycle</h2>
 * An operation is opened by the first change that needs one, stays open across
 * changes that {@link BoundaryDetector} relates, and is closed when something breaks
 * the relationship, grouping times it out, or {@link #close}/{@link #closeAll} is
 * called. A closed operation is never reopened: the next change opens a new one.
 *
 * <h2>Action scope</h2>
 * A gesture is bracketed by {@link #beginAction}/{@link #endAction}; while it is
 * open, every change goes into the operation its first change landed in, until that
 * operation reaches the size limit or is closed.
 *
 * @see BoundaryDetector
 * @see HistoryManager
 */
public final class OperationGrouper {

	private final GroupingConfig config;
	private final HistoryManager history;
	private final BoundaryDetector detector;
	private final OperationLabeler labeler;

	/** A player's open operation and what the player was doing the last time it was touched. */
	private record OpenGroup(UUID operationId, ActionContext lastContext) {}

	/**
	 * One entry per player. lastContext is what the held-item rule compares the next change
	 * against.
	 */
	private final Map<UUID, OpenGroup> openByPlayer = new HashMap<>();
	/** The pinned operation for a player's current action, if an action is open. */
	private final Map<UUID, UUID> pinnedByAction = new HashMap<>();
	/** Players with an action open. */
	private final Set<UUID> insideAction = new HashSet<>();

	public OperationGrouper(GroupingConfig config, HistoryManager history) {
		this(config, history, OperationLabeler.BASIC);
	}

	public OperationGrouper(GroupingConfig config, HistoryManager history, OperationLabeler labeler) {
		this.config = Objects.requireNonNull(config, "config");
		this.history = Objects.requireNonNull(history, "history");
		this.detector = new BoundaryDetector(config);
		this.labeler = Objects.requireNonNull(labeler, "labeler");
	}

	public GroupingConfig config() {
		return config;
	}

	/**
	 * Files one block change into the player's operation, opening a new one if
	 * nothing the change relates to is open, and records it in {@link HistoryManager}.
	 *
	 * @param dimension       where the change happened
	 * @param position        which block changed
	 * @param before          its state before the change
	 * @param after           its state after the change
	 * @param player          the player credited for it
	 * @param cause           why it was captured
	 * @param timestamp       when it happened, in millis
	 * @param context         what the player was doing
	 * @param delta           the resources it consumed or released
	 */
	public Change accept(DimensionRef dimension, BlockPosition position,
			BlockStateSnapshot before, BlockStateSnapshot after,
			UUID player, ChangeCause cause, long timestamp, ActionContext context,
			ResourceDelta delta) {
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(context, "context");

		Operation target = targetFor(player, dimension, position, timestamp, context);
		// The pin is refreshed on every change, so after a SIZE_LIMIT split the action follows the
		// newly opened operation.
		if (insideAction.contains(player)) {
			// Later changes of the same action join this operation.
			pinnedByAction.put(player, target.id());
		}
		Change change = new Change(
				position, before, after, player, cause, timestamp, target.id(), delta);
		history.append(change);
		// This is always overwritten, so lastContext is the context of the most recent change, not
		// of the operation's first one.
		openByPlayer.put(player, new OpenGroup(target.id(), context));

		MementoLog.change("{} {} -> {} at {} by {}", context.action(),
				before.descriptor(), after.descriptor(), position, player);
		return change;
	}

	/**
	 * Opens an action: every change until the matching {@link #endAction} goes into
	 * the same operation, as long as it stays open and below the size limit.
	 */
	public void beginAction(UUID player) {
		Objects.requireNonNull(player, "player");
		insideAction.add(player);
		// Clearing the pin means the action's first change goes through normal boundary detection
		// instead of continuing an earlier action's operation.
		pinnedByAction.remove(player);
	}

	/** Closes an action. Subsequent changes re-test for splitting normally. */
	public void endAction(UUID player) {
		insideAction.remove(player);
		pinnedByAction.remove(player);
	}

	/** @return whether the player has an action open. */
	public boolean isInsideAction(UUID player) {
		return insideAction.contains(player);
	}

	/** Closes the player's open operation because the interaction was broken off. */
	public void onInteractionBreak(UUID player) {
		close(player, BoundaryReason.INTERACTION_BREAK);
	}

	/** Closes operations the player has stopped acting on for longer than grouping allows. */
	public void tick(long now) {
		// Players are collected first because close removes from openByPlayer. Removing while
		// iterating its entry set would fail.
		List<UUID> idle = new ArrayList<>();
		for (var entry : openByPlayer.entrySet()) {
			Operation open = history.find(entry.getValue().operationId()).orElse(null);
			// An operation history no longer finds also counts as idle, so its stale entry gets
			// dropped.
			if (open == null || detector.isIdle(open, now)) {
				idle.add(entry.getKey());
			}
		}
		for (UUID player : idle) {
			close(player, BoundaryReason.IDLE_TIMEOUT);
		}
	}

	/** Closes one player's open operation, naming it with this grouper's labeler. */
	public void close(UUID player, BoundaryReason reason) {
		// The pin is dropped even when the player has no tracked operation.
		pinnedByAction.remove(player);
		OpenGroup group = openByPlayer.remove(player);
		if (group == null) {
			return;
		}

		Operation open = history.find(group.operationId()).orElse(null);
		// A missing or already-closed operation is only untracked; it is not labelled or logged a
		// second time.
		if (open == null || !open.isOpen()) {
			return;
		}
		String label = labeler.label(LabelContext.of(open));
		// The close time is the last change's time, not the time close was called.
		history.close(group.operationId(), open.endedAt(), label);
		MementoLog.grouping("operation closed: {} - {} ({} changes, {})",
				group.operationId().toString().substring(0, 8), label,
				open.size(), reason);
	}

	/** Closes every open operation. */
	public void closeAll(BoundaryReason reason) {
		// A copy of the keys is needed because close removes entries from the map.
		for (UUID player : List.copyOf(openByPlayer.keySet())) {
			close(player, reason);
		}
	}

	/** @return the player's open operation, if they have one. */
	public Optional<UUID> openOperationOf(UUID player) {
		return Optional.ofNullable(openByPlayer.get(player)).map(OpenGroup::operationId);
	}

	private Operation targetFor(UUID player, DimensionRef dimension, BlockPosition position,
			long timestamp, ActionContext context) {
		// A pinned operation skips the detector entirely. Within an action only its open state and
		// the size limit are checked.
		Operation pinned = pinnedOperationFor(player);
		if (pinned != null) {
			return pinned;
		}

		OpenGroup group = openByPlayer.get(player);
		if (group != null) {
			Operation open = history.find(group.operationId()).orElse(null);
			if (open != null && open.isOpen()) {
				Optional<BoundaryReason> boundary = detector.detect(
						open, group.lastContext(),
						dimension, context, position, timestamp);
				if (boundary.isEmpty()) {
					return open;
				}
				// close removes the player's entry, so the operation opened below replaces it.
				close(player, boundary.get());
			} else {
				// An entry pointing at a missing or closed operation is discarded before opening a
				// new one.
				openByPlayer.remove(player);
			}
		}

		OperationType type = OperationType.forAction(context.action());
		// Type, game mode and start time come from the first change. The detector compares every
		// later change against them.
		Operation opened = history.open(player, dimension, type, context.gameMode(), timestamp);
		MementoLog.grouping("operation opened: {} {} for {} in {}",
				opened.id().toString().substring(0, 8), type, player, dimension);
		return opened;
	}

	private Operation pinnedOperationFor(UUID player) {
		UUID pinnedId = pinnedByAction.get(player);
		if (pinnedId == null) {
			return null;
		}
		Operation pinned = history.find(pinnedId).orElse(null);
		if (pinned == null || !pinned.isOpen()) {
			pinnedByAction.remove(player);
			return null;
		}
		// This is the same >= rule as the detector's SIZE_LIMIT.
		if (pinned.size() >= config.maxChangesPerOperation()) {
			// close also clears the pin and the open entry, so targetFor falls through to opening
			// a new operation.
			close(player, BoundaryReason.SIZE_LIMIT);
			// The next change of the action opens a fresh operation.
			return null;
		}
		return pinned;
	}
}
