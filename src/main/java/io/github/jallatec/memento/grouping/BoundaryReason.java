package io.github.jallatec.memento.grouping;

/**
 * Why a change did not join the player's existing operation, or why an operation
 * was closed.
 *
 * @see BoundaryDetector
 */
public enum BoundaryReason {

	/**
	 * In the grouping code, BoundaryDetector.detect returns most of these, and
	 * OperationGrouper.tick reports IDLE_TIMEOUT.
	 */
	DIMENSION_CHANGED,
	OPERATION_TYPE_CHANGED,
	GAME_MODE_CHANGED,
	/**
	 * HAND_CHANGED and HELD_ITEM_CHANGED arise only when splitting on held-item change is enabled.
	 */
	HAND_CHANGED,
	HELD_ITEM_CHANGED,
	TIME_GAP,
	/** The player stopped acting on the operation for longer than grouping allows. */
	IDLE_TIMEOUT,
	SPATIAL_JUMP,
	/** The player moved far enough from the area being worked to mean a new action. */
	PLAYER_MOVED,
	/** The interaction was broken off. */
	INTERACTION_BREAK,
	/** The operation outlived the configured maximum duration. */
	DURATION_LIMIT,
	SIZE_LIMIT,
	/** The clock went backwards, so no honest time gap can be measured. */
	CLOCK_WENT_BACKWARDS,
	PLAYER_LEFT,
	SHUTDOWN
}
