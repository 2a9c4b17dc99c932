package io.github.jallatec.memento.history;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.BlockPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Merges repeated positions inside finished operations, so an operation does not
 * keep an entry for every pass that rewrote the same block.
 *
 * <p>A merge is applied only where it loses nothing:
 *
 * <ul>
 *   <li>a merged change takes the {@linkplain Change#before() before} of the
 *       first change at the position and the {@linkplain Change#after() after} of
 *       the last, and the sum of their resource deltas;</li>
 *   <li>a run that ends where it began is kept whole;</li>
 *   <li>a run whose changes differ in player or cause is kept whole.</li>
 * </ul>
 *
 * <p>Open operations, operations awaiting reconciliation, interrupted or
 * resource-uncertain ones, and those a checkpoint requires are left alone.
 *
 * @see HistoryManager
 * @see Operation
 */
public final class HistoryCompactor {

	/**
	 * How much one pass shrank the history. {@link #NOTHING} is not an error.
	 */
	public record Result(int operationsExamined, int operationsMerged,
	int changesBefore, int changesAfter, int operationsProtected) {

		/**
		 * This is returned as a value for a pass that changed nothing.
		 */
		public static final Result NOTHING = new Result(0, 0, 0, 0, 0);

		public int changesRemoved() {
			return changesBefore - changesAfter;
		}

		public boolean changedAnything() {
			return operationsMerged > 0;
		}

		@Override
		public String toString() {
			return "examined " + operationsExamined + " operation(s), "
					+ "merged repeated positions in " + operationsMerged
					+ ", left " + operationsProtected + " alone; "
					+ changesBefore + " change(s) became " + changesAfter;
		}
	}

	private HistoryCompactor() {
	}

	/**
	 * Merges repeated positions in every compactable operation.
	 */
	public static Result compact(HistoryManager history) {
		Objects.requireNonNull(history, "history");
		// Protected and unmerged operations add their size to both totals. For example, one
		// operation of 5 changes with a position repeated 3 times gives 5 before and 3 after.
		List<Operation> all = history.all();
		int examined = 0;
		int merged = 0;
		int before = 0;
		int after = 0;
		int protectedOperations = 0;
		for (Operation operation : all) {
			before += operation.size();
			if (!isCompactable(history, operation)) {
				protectedOperations++;
				after += operation.size();
				continue;
			}
			examined++;
			Operation compacted = withPositionsMerged(operation);
			if (compacted == null) {
				after += operation.size();
				continue;
			}
			// The compacted operation keeps the original id, sequence and status.
			history.replaceInPlace(compacted);
			merged++;
			after += compacted.size();
		}
		Result result = new Result(examined, merged, before, after, protectedOperations);
		if (result.changedAnything()) {
			MementoLog.operation("history compaction: {}", result);
		}
		return result;
	}

	/**
	 * Whether an operation may have its repeated positions merged.
	 */
	private static boolean isCompactable(HistoryManager history, Operation operation) {
		// Open operations are still receiving changes, so merging them could miss later ones.
		if (operation.status() == OperationStatus.OPEN) {
			return false;
		}
		if (operation.awaitingReconciliation() || operation.wasInterrupted()
				|| operation.isResourceUncertain()) {
			return false;
		}
		// Operations a checkpoint depends on keep their changes as recorded.
		if (history.isRequiredByCheckpoint(operation)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the operation with repeated positions merged, or {@code null} when
	 *         nothing could be merged
	 */
	private static Operation withPositionsMerged(Operation operation) {
		// Slots are added in ascending order, so each list's first entry is the earliest change at
		// that position and its last entry is the latest.
		Map<BlockPosition, List<Integer>> slotsByPosition = new LinkedHashMap<>();
		List<Change> kept = new ArrayList<>(operation.changes());
		for (int slot = 0; slot < kept.size(); slot++) {
			Change change = kept.get(slot);
			// Changes that cannot be restored are kept untouched, and no merge at their position
			// reaches across them.
			if (!change.isRestorable()) {
				slotsByPosition.remove(change.position());
				continue;
			}
			slotsByPosition.computeIfAbsent(change.position(), position -> new ArrayList<>())
					.add(slot);
		}

		boolean anythingToMerge = false;
		for (List<Integer> slots : slotsByPosition.values()) {
			if (slots.size() == 1) {
				continue;
			}
			Change merged = mergeAll(kept, slots);
			if (merged == null) {
				continue;
			}
			// The merged change takes the earliest slot. Later slots are nulled and squeezed out
			// below, so other changes keep their relative order.
			kept.set(slots.getFirst(), merged);
			for (int index = 1; index < slots.size(); index++) {
				kept.set(slots.get(index), null);
			}
			anythingToMerge = true;
		}

		if (!anythingToMerge) {
			return null;
		}
		// Nulls mark slots absorbed into a merged change.
		List<Change> squeezed = new ArrayList<>(kept.size());
		for (Change change : kept) {
			if (change != null) {
				squeezed.add(change);
			}
		}
		return rebuild(operation, squeezed);
	}

	/**
	 * @return the single change the given changes amount to, or {@code null} when
	 *         they cannot be merged
	 */
	private static Change mergeAll(List<Change> changes, List<Integer> slots) {
		Change first = changes.get(slots.getFirst());
		Change last = changes.get(slots.getLast());
		// A run that ends where it began would merge into a no-op, which Change refuses.
		if (first.before().equals(last.after())) {
			return null;
		}
		// Deltas are summed across the run, so the merged change carries the run's total
		// resources.
		ResourceDelta delta = first.delta();
		for (int index = 1; index < slots.size(); index++) {
			Change next = changes.get(slots.get(index));
			// Merging changes of different players or causes would lose who or why.
			if (!Objects.equals(first.sourcePlayer(), next.sourcePlayer())
					|| first.cause() != next.cause()) {
				return null;
			}
			delta = delta.plus(next.delta());
		}
		// The first change's timestamp is kept.
		return new Change(first.position(), first.before(), last.after(),
				first.sourcePlayer(), first.cause(), first.timestamp(),
				first.operationId(), delta);
	}

	private static Operation rebuild(Operation operation, List<Change> changes) {
		Map<BlockPosition, ChangeRestoreState> states = new LinkedHashMap<>();
		for (Change change : changes) {
			// After merging there is one entry per position, carrying the operation's existing
			// state for it.
			states.put(change.position(), operation.stateOf(change.position()));
		}
		// Everything but the changes and their states is copied as is. The bounding box is reused
		// because merging leaves the set of positions unchanged.
		return Operation.restored(
				operation.id(), operation.sequence(), operation.player(), operation.dimension(),
				operation.type(), operation.gameMode(), operation.startedAt(), operation.endedAt(),
				operation.boundingBox(), operation.label(), operation.status(),
				operation.restoreState(), changes, states);
	}
}
