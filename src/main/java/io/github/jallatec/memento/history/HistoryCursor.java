package io.github.jallatec.memento.history;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A position in a history epoch's timeline: the operation it stands after, by id
 * and sequence, or the start of history when there is no anchor.
 */
public record HistoryCursor(
		UUID epochId,
		UUID anchorOperationId,
		long anchorSequence,
		long createdAt) {

	public HistoryCursor {
		Objects.requireNonNull(epochId, "epochId");
		// 0 is the beginning cursor's sequence, so every operation with a positive sequence counts
		// as after it.
		if (anchorSequence < 0) {
			throw new IllegalArgumentException("anchorSequence must be >= 0");
		}
	}

	/** @return a cursor just after {@code operation}, in {@code epoch}'s timeline. */
	public static HistoryCursor after(HistoryEpoch epoch, Operation operation, long createdAt) {
		Objects.requireNonNull(epoch, "epoch");
		Objects.requireNonNull(operation, "operation");
		// The cursor stores the epoch's worldHistoryId, which belongsTo later compares against.
		return new HistoryCursor(
				epoch.worldHistoryId(), operation.id(), operation.sequence(), createdAt);
	}

	/**
	 * @return the start of {@code epoch}'s timeline, before everything it recorded
	 */
	public static HistoryCursor beginning(HistoryEpoch epoch, long createdAt) {
		Objects.requireNonNull(epoch, "epoch");
		return new HistoryCursor(epoch.worldHistoryId(), null, 0L, createdAt);
	}

	/**
	 * @return whether this cursor belongs to {@code epoch}'s timeline
	 */
	public boolean belongsTo(HistoryEpoch epoch) {
		return epochId.equals(epoch.worldHistoryId());
	}

	/**
	 * @return the operation the position stands after, or empty at the start of history
	 */
	public Optional<UUID> anchor() {
		return Optional.ofNullable(anchorOperationId);
	}

	/**
	 * @return whether {@code operation} comes after this cursor's position
	 */
	public boolean isAfter(Operation operation) {
		// This compares sequence only. Whether the operation is in the same epoch has to be
		// checked with belongsTo.
		return operation.sequence() > anchorSequence;
	}

	@Override
	public String toString() {
		// Ids are shortened to their first 8 characters, as in the grouping logs.
		return "cursor@" + anchorSequence
				+ (anchorOperationId == null ? " (start of history)"
				: " (" + anchorOperationId.toString().substring(0, 8) + ")");
	}
}
