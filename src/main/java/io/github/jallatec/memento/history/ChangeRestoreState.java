package io.github.jallatec.memento.history;

/**
 * What the last undo or redo did with one change, as the change remembers it.
 */
public enum ChangeRestoreState {

	/** In the world as recorded; undo works, redo does not. */
	PRESENT,

	/** Undo put what was there back; redo can apply it again. */
	UNDONE,

	/** Skipped because of a conflict. */
	SKIPPED_CONFLICT,

	/** Skipped because a later change by the same player is at its position. */
	SKIPPED_LATER_SELF_CHANGE,

	/** Skipped because another player changed its position. */
	SKIPPED_OTHER_PLAYER,

	/** Can be neither undone nor redone any more. */
	INVALIDATED;

	/** @return whether this change's block is in the world right now. */
	public boolean isInTheWorld() {
		// Every state except UNDONE counts as in the world, including the skipped states and
		// INVALIDATED.
		return this != UNDONE;
	}

	/** @return whether the change was skipped during its last undo or redo. */
	public boolean wasSkipped() {
		return this == SKIPPED_CONFLICT || this == SKIPPED_LATER_SELF_CHANGE
				|| this == SKIPPED_OTHER_PLAYER;
	}

	/** @return whether undo can still take it back. */
	public boolean isUndoable() {
		// Skipped states are still undoable, since the block is still in the world.
		return this != UNDONE && this != INVALIDATED;
	}

	/** @return whether redo can still bring it back. */
	public boolean isRedoable() {
		// Only UNDONE is redoable.
		return this == UNDONE;
	}
}
