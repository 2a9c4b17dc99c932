package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.history.OperationStatus;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The result of actually attempting a restore.
 *
 * <p>It may contain a mix of restored blocks, skipped (conflicted) blocks, or a
 * failure that required rolling back already-restored blocks.</p>
 */
public sealed interface RestoreResult {

    /**
     * A restore that applied the blocks that could be proven safe.
     *
     * <p>Blocks that were held back are reported in {@code conflicts}; the rest were
     * restored in the {@linkplain RestoreDirection direction} that was asked for.</p>
     */
    record Applied(
            UUID operationId,
            RestoreDirection direction,
            String label,
            OperationStatus status,
            int blocksRestored,
            int blocksMerged,
            int blocksSkipped,
            List<PlannedChange> conflicts
    ) implements RestoreResult {
        /**
         * List.copyOf rejects null elements and detaches the conflicts from the caller's list.
         */
        public Applied {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(direction, "direction");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(conflicts, "conflicts");
            conflicts = List.copyOf(conflicts);
        }

        /** Whether any position was skipped. */
        public boolean isPartial() {
            // Only skipped positions make a result partial. Merged ones do not.
            return blocksSkipped > 0;
        }

        /** Conflicts that are merge offers. */
        public List<PlannedChange> mergeOffers() {
            // Derived from conflicts on every call; nothing is cached.
            return conflicts.stream().filter(PlannedChange::isMergeOffer).toList();
        }

        /** Conflicts caused by another player's later changes. */
        public List<PlannedChange> otherPlayerConflicts() {
            return conflicts.stream()
                    .filter(change -> change.state() == ConflictState.MODIFIED_OTHER)
                    .toList();
        }
    }

    /**
     * The safety checks refused the restore, or it could not proceed at all.
     */
    record Blocked(List<SafetyIssue> issues, List<PlannedChange> conflicts) implements RestoreResult {
        public Blocked {
            Objects.requireNonNull(issues, "issues");
            Objects.requireNonNull(conflicts, "conflicts");
            // Both lists are copied, so later changes to the caller's lists do not show here.
            issues = List.copyOf(issues);
            conflicts = List.copyOf(conflicts);
        }

        /** A refusal without conflicts. */
        public static Blocked refused(List<SafetyIssue> issues) {
            // A refusal from the request checks, with no positions to report.
            return new Blocked(issues, List.of());
        }

        /** A refusal with a single general issue. */
        public static Blocked refused(SafetyIssueType type, String detail) {
            return new Blocked(List.of(SafetyIssue.general(type, detail)), List.of());
        }

        /** Conflicts that are merge offers. */
        public List<PlannedChange> mergeOffers() {
            return conflicts.stream().filter(PlannedChange::isMergeOffer).toList();
        }

        public List<PlannedChange> otherPlayerConflicts() {
            return conflicts.stream()
                    .filter(change -> change.state() == ConflictState.MODIFIED_OTHER)
                    .toList();
        }

        /**
         * A plan in which every remaining position was held back.
         */
        public static Blocked noSafeChanges(List<PlannedChange> conflicts) {
            // The count covers every conflict passed in, whatever its state.
            return new Blocked(List.of(SafetyIssue.general(SafetyIssueType.NO_SAFE_CHANGES,
                    "none of the " + conflicts.size() + " remaining position(s) could be proven safe")),
                    conflicts);
        }
    }

    /**
     * A failure occurred while applying the restore.
     *
     * <p>{@code recovered} counts the entries that were compensated; {@code unrecovered}
     * lists the entries that were not.</p>
     */
    record Failed(UUID operationId, int appliedBeforeFailure, int recovered,
                  List<PlannedChange> unrecovered, String detail) implements RestoreResult {
        public Failed {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(unrecovered, "unrecovered");
            Objects.requireNonNull(detail, "detail");
            // Copied so the recorded failures cannot change after construction.
            unrecovered = List.copyOf(unrecovered);
        }

        public boolean isFullyRecovered() {
            // Counts as fully recovered even when recovered is zero, as long as nothing is left
            // unrecovered.
            return unrecovered.isEmpty();
        }
    }
}
