package io.github.jallatec.memento.checkpoint;

import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.restore.ItemLedger;
import io.github.jallatec.memento.restore.RestoreDirection;
import io.github.jallatec.memento.restore.RestorePermission;
import io.github.jallatec.memento.restore.RestorePlanner;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.RestoreVerdict;
import io.github.jallatec.memento.restore.WorldStateReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * What it would take to return the world to a checkpoint.
 *
 * <p>Restoring a checkpoint is reversing every operation after it, so this does
 * not compute a state, it assembles undo plans from the restore planner, one per
 * operation.
 */
public final class CheckpointPlanner {

    private final CheckpointManager checkpoints;
    private final RestorePlanner planner;

    public CheckpointPlanner(CheckpointManager checkpoints, RestorePlanner planner) {
        this.checkpoints = Objects.requireNonNull(checkpoints, "checkpoints");
        this.planner = Objects.requireNonNull(planner, "planner");
    }

    /**
     * Plan a return to {@code checkpoint}.
     */
    public CheckpointRestorePlan plan(Checkpoint checkpoint,
                                      UUID requester,
                                      DimensionRef requesterDimension,
                                      WorldStateReader reader,
                                      RestorePermission permission,
                                      ItemLedger ledger,
                                      boolean revertLaterOwnChanges) {
        Objects.requireNonNull(checkpoint, "checkpoint");
        Objects.requireNonNull(reader, "reader");

        // Read once and copied into the plan. A HISTORY_PRUNED plan also records the
        // pruned-through point, read at this moment, and every other plan records zero.
        CheckpointAvailability availability = checkpoints.availabilityOf(checkpoint);
        // An empty plan rather than a refusal. Its last value is the anchor sequence, not a
        // pruned-through point or zero.
        if (availability == CheckpointAvailability.FOREIGN_EPOCH) {
            // The anchor belongs to another epoch, so there is nothing to plan.
            return new CheckpointRestorePlan(checkpoint.id(), checkpoint.label(),
                    availability, List.of(), Set.of(),
                    checkpoint.cursor().anchorSequence());
        }

        // One undo request per operation, in the newest-first order operationsAfter returns.
        List<Operation> required = checkpoints.operationsAfter(checkpoint);
        List<CheckpointRestorePlan.PlannedOperation> planned = new ArrayList<>(required.size());

        for (Operation operation : required) {
            RestoreRequest request = new RestoreRequest(requester, requesterDimension,
                    operation.id(), revertLaterOwnChanges);
            // Every request gets the same reader, permission and ledger. A refusal does not stop
            // planning the rest.
            RestoreVerdict verdict = planner.plan(request, RestoreDirection.UNDO,
                    reader, permission, ledger);

            planned.add(switch (verdict) {
                case RestoreVerdict.Planned ready -> CheckpointRestorePlan.PlannedOperation.planned(
                        operation.id(), operation.label(), ready.plan());
                case RestoreVerdict.Refused refused -> CheckpointRestorePlan.PlannedOperation.refused(
                        operation.id(), operation.label(), refused.issues());
            });
        }

        // Refused operations stay in the plan alongside the ones that can be undone.
        return new CheckpointRestorePlan(checkpoint.id(), checkpoint.label(),
                availability, planned, CheckpointRestorePlan.dependenciesOf(planned),
                availability == CheckpointAvailability.HISTORY_PRUNED
                        ? checkpoints.historyManager().prunedThrough(checkpoint.player())
                        : 0L);
    }
}
