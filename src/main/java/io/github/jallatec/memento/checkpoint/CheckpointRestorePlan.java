package io.github.jallatec.memento.checkpoint;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.restore.PlannedChange;
import io.github.jallatec.memento.restore.RestorePlan;
import io.github.jallatec.memento.restore.SafetyIssue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/// what it takes to put a checkpoint back
///
/// Each operation keeps its own plan (applicable, conflicts and merge offers apart),
/// so the totals are sums over real per-operation plans rather than one flattened pile.
public record CheckpointRestorePlan(UUID checkpointId, String label, CheckpointAvailability availability,
                                    List<CheckpointRestorePlan.PlannedOperation> operations,
                                    Set<BlockPosition> dependentPositions, long missingFromSequence) {
    public CheckpointRestorePlan {
        Objects.requireNonNull(checkpointId, "checkpointId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(availability, "availability");
        // List.copyOf leaves the record unchangeable by the caller and throws NullPointerException
        // on a null list or a null element.
        operations = List.copyOf(operations);
        // Set.copyOf does not keep iteration order, so the order dependenciesOf builds in its
        // LinkedHashSet is lost here.
        dependentPositions = Set.copyOf(dependentPositions);
    }

    /// one operation inside the checkpoint, planned or refused
    ///
    /// A refused operation is carried as a record with its safety issues rather than
    /// dropped, so it can still be reported.
    public record PlannedOperation(UUID operationId, String label, RestorePlan plan, List<SafetyIssue> refusal) {
        public PlannedOperation {
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(label, "label");
            refusal = List.copyOf(refusal);
            // The plan is null exactly when the refusal is non-empty. So a null plan with no
            // issues throws, and so does a plan that also carries issues.
            if ((plan == null) == refusal.isEmpty())
                throw new IllegalArgumentException("a planned operation is either planned or refused, never both or neither");
        }

        public static PlannedOperation planned(UUID operationId, String label, RestorePlan plan) {
            return new PlannedOperation(operationId, label, Objects.requireNonNull(plan, "plan"), List.of());
        }

        /**
         * An empty issue list makes the constructor throw, since a refusal needs at least one
         * issue.
         */
        public static PlannedOperation refused(UUID operationId, String label, List<SafetyIssue> issues) {
            return new PlannedOperation(operationId, label, null, issues);
        }

        public boolean isPlanned() {
            return plan != null;
        }

        public Optional<RestorePlan> restorePlan() {
            return Optional.ofNullable(plan);
        }
    }

    public int size() { return operations.size(); }
    public boolean isEmpty() { return operations.isEmpty(); }

    /// blocks a restore of this checkpoint would write, over every operation
    public int blocksToWrite() {
        // Refused operations have no plan and are skipped. For example, planned operations with 3
        // and 5 applicable blocks plus one refused operation give 8.
        return operations.stream().filter(PlannedOperation::isPlanned)
                .mapToInt(entry -> entry.plan().applicable().size()).sum();
    }

    /// blocks it would leave alone because of conflicts, over every planned operation
    public int blocksLeftAlone() {
        return operations.stream().filter(PlannedOperation::isPlanned)
                .mapToInt(entry -> entry.plan().conflicts().size()).sum();
    }

    /// operations the checkpoint covers but can no longer put back at all
    public int operationsRefused() {
        return (int) operations.stream().filter(entry -> !entry.isPlanned()).count();
    }

    /// the merge offers of every planned operation, in order
    public List<PlannedChange> mergeOffers() {
        return operations.stream().filter(PlannedOperation::isPlanned)
                .flatMap(entry -> entry.plan().mergeOffers().stream()).toList();
    }

    /// whether restoring fully returns the world to the mark it records
    ///
    /// True only when the checkpoint is fully restorable, no operation is refused and
    /// no block would be left alone.
    public boolean expectsCleanReturn() {
        // All three must hold. One refused operation or a single conflicting block makes this
        // false even when availability is fully restorable.
        return availability.isFullyRestorable() && operationsRefused() == 0 && blocksLeftAlone() == 0;
    }

    /// every position two or more operations both touch, planned ones only
    static Set<BlockPosition> dependenciesOf(List<PlannedOperation> operations) {
        // The first sighting of a position goes into seen and any later one into shared. This
        // means a position listed twice within one operation's entries is reported too. Example: A
        // touches p1 and p2, B touches p2 and p3, giving {p2}.
        Set<BlockPosition> seen = new LinkedHashSet<>();
        Set<BlockPosition> shared = new LinkedHashSet<>();
        for (PlannedOperation entry : operations) {
            if (!entry.isPlanned()) continue;
            for (PlannedChange change : entry.plan().entries())
                if (!seen.add(change.position())) shared.add(change.position());
        }
        return shared;
    }

    @Override
    public String toString() {
        return "CheckpointRestorePlan[" + label + " " + availability + ", " + size() + " operation(s), "
                + blocksToWrite() + " to write, " + blocksLeftAlone() + " left alone]";
    }
}
