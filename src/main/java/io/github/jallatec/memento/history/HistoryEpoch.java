package io.github.jallatec.memento.history;

import java.util.Objects;
import java.util.UUID;

/**
 * The identity of the timeline an operation history belongs to.
 */
public record HistoryEpoch(UUID worldHistoryId) {

	public HistoryEpoch {
		Objects.requireNonNull(worldHistoryId, "worldHistoryId");
	}

	/** @return a new epoch with a random id. */
	public static HistoryEpoch fresh() {
		// A random id keeps a fresh timeline from matching cursors made for any other epoch.
		return new HistoryEpoch(UUID.randomUUID());
	}

	@Override
	public String toString() {
		// Only the first 8 characters of the id are shown.
		return "epoch " + worldHistoryId.toString().substring(0, 8);
	}
}
