package io.github.jallatec.memento.checkpoint;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/// the outcome of putting a checkpoint back
public sealed interface CheckpointRestoreResult {

    /// the restore ran
    ///
    /// `isClean` tells whether the world is now at the mark, so the difference between
    /// a clean return and a partial one does not have to be read out of `plan`.
    record Applied(UUID checkpointId, String label, CheckpointAvailability availability, CheckpointRestorePlan plan,
                   int operationsAttempted, int operationsFullyRestored, int operationsPartiallyRestored,
                   int operationsBlocked, int blocksRestored, int blocksSkipped, List<OperationOutcome> outcomes)
            implements CheckpointRestoreResult {
        public Applied {
            Objects.requireNonNull(checkpointId, "checkpointId");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(availability, "availability");
            Objects.requireNonNull(plan, "plan");
            // The outcomes are copied, so later changes to the caller's list do not show, and null
            // elements are rejected.
            outcomes = List.copyOf(outcomes);
        }

        /// every operation went back in full and there was nothing beyond restoring
        public boolean isClean() {
            // This is decided from the counts and the availability alone. Any partial or blocked
            // operation, or an availability short of fully restorable, makes the restore unclean.
            return availability.isFullyRestorable() && operationsPartiallyRestored == 0 && operationsBlocked == 0;
        }

        public boolean isMissingHistory() {
            // Only HISTORY_PRUNED counts here. UNAVAILABLE and other non-clean availabilities
            // return false.
            return availability == CheckpointAvailability.HISTORY_PRUNED;
        }

        /// no operation was attempted
        public boolean didNothing() {
            // This is true for a checkpoint with no operations. A failure stops the loop after the
            // first attempt, so at least one operation always counts then.
            return operationsAttempted == 0;
        }
    }

    /// the restore was not started because the request itself was refused
    record Refused(CheckpointRefusal reason, String detail) implements CheckpointRestoreResult {
        public Refused {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(detail, "detail");
        }
    }

    /// the checkpoint exists but cannot be put back at all, and nothing was written
    ///
    /// Carries the plan so a caller can still see what it contained.
    record Unavailable(CheckpointAvailability availability, CheckpointRestorePlan plan,
                       String detail) implements CheckpointRestoreResult {
        /**
         * Returned before any undo call, so the world is untouched.
         */
        public Unavailable {
            Objects.requireNonNull(availability, "availability");
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(detail, "detail");
        }
    }
}
