package io.github.jallatec.memento.grouping;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BoundingBox;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.OperationType;

import java.util.Objects;
import java.util.Set;

/**
 * Everything a {@link OperationLabeler} gets to see when naming an operation: the
 * operation as it stands at the moment it closes.
 *
 * @param type       the operation's coarse kind
 * @param positions  every position the operation touched, in no particular order
 * @param bounds     the operation's bounding box
 * @param changeCount how many per-block changes the operation recorded
 */
public record LabelContext(
		OperationType type,
		Set<BlockPosition> positions,
		BoundingBox bounds,
		int changeCount) {

	public LabelContext {
		Objects.requireNonNull(type, "type");
		Objects.requireNonNull(bounds, "bounds");
		// Copying detaches the context from the live operation's set. Set.copyOf rejects a null
		// set or null elements.
		positions = Set.copyOf(positions);
	}

	/** The context of a live operation, captured the moment it closes. */
	public static LabelContext of(Operation operation) {
		// changeCount comes from size(), which counts changes, not distinct positions.
		return new LabelContext(
				operation.type(),
				operation.positions(),
				operation.boundingBox(),
				operation.size());
	}

	/** How many distinct positions were touched. */
	public int positionCount() {
		// This can be smaller than changeCount when one position changed more than once.
		return positions.size();
	}
}
