package io.github.jallatec.memento.history;

import java.util.Map;
import java.util.Objects;

/**
 * What a player should be told about an operation.
 */
public enum HistoryStatus {

    /** Nothing undone and nothing skipped. */
    SAFE,

    /** Some positions are still in their {@code after} state, some in {@code before}. */
    PARTIAL,

    /** At least one position was skipped. */
    CONFLICT,

    /** Undone. */
    UNDONE,

    /** Undone and the next operation to redo. */
    REDO_AVAILABLE,

    /** Deliberately invalidated. The record is kept, the restore is not. */
    INVALIDATED,

    /** Larger than a restore may be. */
    UNRESTORABLE,

    /** A restore was interrupted and has not been reconciled yet. */
    INTERRUPTED,

    /** A reconciled restore could not prove what it owes in items. */
    RESOURCE_UNCERTAIN;

    /**
     * Derives the player-facing status of an operation.
     *
     * <p>{@code isNextRedo} promotes the most recently undone operation from
     * {@link #UNDONE} to {@link #REDO_AVAILABLE}.
     */
    public static HistoryStatus of(Operation operation, boolean isNextRedo) {
        // No size limit.
        return of(operation, isNextRedo, Integer.MAX_VALUE);
    }

    /**
     * Derivation that also reports operations larger than {@code maxRestoreSize}
     * as {@link #UNRESTORABLE}.
     */
    public static HistoryStatus of(Operation operation,
                                   boolean isNextRedo,
                                   int maxRestoreSize) {
        Objects.requireNonNull(operation, "operation");
        // These states are not described by the per-position counts, so they are checked first.
        if (operation.status() == OperationStatus.INVALIDATED) {
            return INVALIDATED;
        }
        // With the Integer.MAX_VALUE default no int size exceeds the limit, so the two-argument
        // form never yields UNRESTORABLE.
        if (operation.size() > maxRestoreSize) {
            return UNRESTORABLE;
        }
        if (operation.wasInterrupted()) {
            return INTERRUPTED;
        }
        if (operation.isResourceUncertain()) {
            return RESOURCE_UNCERTAIN;
        }

        Map<ChangeRestoreState, Integer> breakdown = operation.stateBreakdown();
        // Any skipped position outranks every other count, even when positions were undone.
        if (countSkipped(breakdown) > 0) {
            return CONFLICT;
        }

        int undone = breakdown.getOrDefault(ChangeRestoreState.UNDONE, 0);
        int present = breakdown.getOrDefault(ChangeRestoreState.PRESENT, 0);
        // A partial restore ignores isNextRedo.
        if (undone > 0 && present > 0) {
            return PARTIAL;
        }
        if (undone > 0) {
            return isNextRedo ? REDO_AVAILABLE : UNDONE;
        }
        // This also covers an empty breakdown or one holding only present positions.
        return SAFE;
    }

    /** The number of positions a restore gave up on, in any skipped state. */
    public static int countSkipped(Map<ChangeRestoreState, Integer> breakdown) {
        // An empty breakdown sums to 0.
        return breakdown.entrySet().stream()
                .filter(entry -> entry.getKey().wasSkipped())
                .mapToInt(Map.Entry::getValue)
                .sum();
    }
}
