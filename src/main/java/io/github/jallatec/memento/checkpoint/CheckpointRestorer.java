/*
 * Restoring and previewing both start the same way: look up the checkpoint, check that the
 * requester owns it and stands in its dimension, then ask the planner for a plan. A restore stops
 * at that plan if its availability forbids restoring. Otherwise it hands every operation in plan
 * order to `undoManager.undo` and adds up the results into one `Applied`. A preview writes
 * nothing; it turns each planned operation into a snapshot, all drawing on one shared block
 * budget, and sums their counts into one summary.
 */
package io.github.jallatec.memento.checkpoint;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.preview.PreviewBuilder;
import io.github.jallatec.memento.preview.PreviewMode;
import io.github.jallatec.memento.preview.PreviewSnapshot;
import io.github.jallatec.memento.preview.PreviewSummary;
import io.github.jallatec.memento.restore.ItemLedger;
import io.github.jallatec.memento.restore.RestorePermission;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.RestoreResult;
import io.github.jallatec.memento.restore.UndoManager;
import io.github.jallatec.memento.restore.WorldMutator;
import io.github.jallatec.memento.restore.WorldStateReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/// puts a checkpoint back by composing the existing restore
///
/// `CheckpointPlanner` says what is safe and `UndoManager` does the undoing, once per
/// operation, so each keeps its own result. There is no second write path.
public final class CheckpointRestorer {
    private final CheckpointManager checkpoints;
    private final CheckpointPlanner checkpointPlanner;
    private final UndoManager undoManager;
    private final PreviewBuilder previewBuilder;

    public CheckpointRestorer(CheckpointManager checkpoints, CheckpointPlanner checkpointPlanner,
                              UndoManager undoManager, PreviewBuilder previewBuilder) {
        this.checkpoints = Objects.requireNonNull(checkpoints, "checkpoints");
        this.checkpointPlanner = Objects.requireNonNull(checkpointPlanner, "checkpointPlanner");
        this.undoManager = Objects.requireNonNull(undoManager, "undoManager");
        this.previewBuilder = Objects.requireNonNull(previewBuilder, "previewBuilder");
    }

    /// replays a checkpoint without an item ledger
    public CheckpointRestoreResult restore(UUID requester, DimensionRef requesterDimension, UUID checkpointId,
                                           WorldStateReader reader, WorldMutator mutator, RestorePermission permission) {
        return restore(requester, requesterDimension, checkpointId, reader, mutator, permission, ItemLedger.NONE);
    }

    /// replays a checkpoint, returning items through the given ledger
    public CheckpointRestoreResult restore(UUID requester, DimensionRef requesterDimension, UUID checkpointId,
                                           WorldStateReader reader, WorldMutator mutator, RestorePermission permission,
                                           ItemLedger ledger) {
        Checkpoint checkpoint;
        try {
            // A failed lookup, owner check or dimension check comes back as a `Refused` result
            // here, before any planning is done.
            checkpoint = require(requester, requesterDimension, checkpointId);
        } catch (RefusedException refused) {
            return new CheckpointRestoreResult.Refused(refused.reason, refused.detail);
        }

        // The plan is built with the same reader, permission and ledger that the undo calls get
        // later, so its availability describes the world as this request sees it.
        CheckpointRestorePlan plan = checkpointPlanner.plan(checkpoint, requester, requesterDimension, reader,
                permission, ledger, false);
        // An availability that does not allow restoring means nothing is written at all.
        if (!plan.availability().allowsRestore()) {
            MementoLog.warn("checkpoint {} was anchored in a numbering space this world no longer uses; nothing was written",
                    checkpoint.label());
            // The plan goes into the result even though nothing runs, so a caller can still list
            // what the checkpoint covered.
            return new CheckpointRestoreResult.Unavailable(plan.availability(), plan,
                    "checkpoint " + checkpoint.label() + " was taken against a history this world no longer has,"
                            + " so where it points cannot be worked out");
        }
        return execute(plan, requester, requesterDimension, reader, mutator, permission, ledger);
    }

    private CheckpointRestoreResult execute(CheckpointRestorePlan plan, UUID requester,
                                            DimensionRef requesterDimension, WorldStateReader reader,
                                            WorldMutator mutator, RestorePermission permission,
                                            ItemLedger ledger) {
        // `outcomes` gets one entry per attempted operation, so its size is the attempted count,
        // which can be less than `plan.size()` after a stop.
        List<OperationOutcome> outcomes = new ArrayList<>(plan.size());
        int full = 0;
        int partial = 0;
        int blocked = 0;
        int blocksRestored = 0;
        int blocksSkipped = 0;

        // Every operation is passed to `undo`, including ones the plan marked refused. For
        // example, three operations giving a full Applied with 10 restored, a partial Applied with
        // 4 restored and 2 skipped, and then a Failed leave full 1, partial 1, blocked 1, 14
        // restored and 2 skipped. If the Failed came second, the third would never be tried.
        for (CheckpointRestorePlan.PlannedOperation planned : plan.operations()) {
            RestoreResult result = undoManager.undo(new RestoreRequest(requester, requesterDimension,
                    planned.operationId()), reader, mutator, permission, ledger);
            outcomes.add(new OperationOutcome(planned.operationId(), planned.label(), result));

            if (result instanceof RestoreResult.Applied applied) {
                blocksRestored += applied.blocksRestored();
                blocksSkipped += applied.blocksSkipped();
                // `isPartial` on the undo result decides the split, so the full and partial counts
                // always add up to the Applied results seen.
                if (applied.isPartial()) partial++;
                else full++;
            } else {
                // Any non-Applied result counts as blocked. That includes the Failed result that
                // ends the loop, which is counted before the break.
                blocked++;
                // A failed write stops the whole restore; the remaining operations are not attempted.
                if (result instanceof RestoreResult.Failed) {
                    MementoLog.warn("checkpoint {} restore stopped: the world rejected a verified write", plan.label());
                    break;
                }
            }
        }

        // These warnings run after the loop whether or not it stopped early. They depend only on
        // the planned availability, never on what the undo calls returned.
        if (plan.availability() == CheckpointAvailability.UNAVAILABLE)
            MementoLog.warn("checkpoint {} could only be partly restored: work recorded after it has been written off as beyond restoring",
                    plan.label());
        if (plan.availability() == CheckpointAvailability.HISTORY_PRUNED)
            MementoLog.warn("checkpoint {} could only be partly restored: retention had already dropped history recorded after it, so the world cannot be returned to the mark",
                    plan.label());

        MementoLog.operation("memory {} restored - {} operation(s), {} block(s) back, {} left alone ({})",
                plan.label(), outcomes.size(), blocksRestored, blocksSkipped, plan.availability());
        // `operationsAttempted` is `outcomes.size()` and not `plan.size()`, so a stopped restore
        // reports only the operations that were actually tried.
        return new CheckpointRestoreResult.Applied(plan.checkpointId(), plan.label(), plan.availability(), plan,
                outcomes.size(), full, partial, blocked, blocksRestored, blocksSkipped, outcomes);
    }

    /// previews a checkpoint restore without an item ledger
    public CheckpointPreviewResult preview(UUID requester, DimensionRef requesterDimension, UUID checkpointId,
                                           WorldStateReader reader, RestorePermission permission, PreviewMode mode) {
        return preview(requester, requesterDimension, checkpointId, reader, permission, mode, ItemLedger.NONE);
    }

    /// previews a checkpoint restore planned with the given ledger
    public CheckpointPreviewResult preview(UUID requester, DimensionRef requesterDimension, UUID checkpointId,
                                           WorldStateReader reader, RestorePermission permission, PreviewMode mode,
                                           ItemLedger ledger) {
        Checkpoint checkpoint;
        try {
            checkpoint = require(requester, requesterDimension, checkpointId);
        } catch (RefusedException refused) {
            return new CheckpointPreviewResult.Unavailable(refused.reason, refused.detail);
        }

        CheckpointRestorePlan plan = checkpointPlanner.plan(checkpoint, requester, requesterDimension, reader,
                permission, ledger, false);

        List<PreviewSnapshot> snapshots = new ArrayList<>();
        // A single budget from config covers the whole checkpoint, so the number of blocks shown
        // across all snapshots stays within `maxPreviewBlocks`.
        int budget = previewBuilder.config().maxPreviewBlocks();
        int safe = 0;
        int conflicts = 0;
        int laterOwn = 0;
        int shown = 0;
        int total = 0;
        for (CheckpointRestorePlan.PlannedOperation planned : plan.operations()) {
            // Refused operations have no `RestorePlan` to preview, so they add nothing to the
            // snapshots or the counts.
            if (!planned.isPlanned()) continue;
            // One snapshot per operation; the shared block budget shrinks by what each one shows.
            PreviewSnapshot snapshot = previewBuilder.build(planned.plan(), planned.label(), mode, null, budget);
            total += snapshot.summary().total();
            safe += snapshot.summary().safe();
            conflicts += snapshot.summary().conflicts();
            laterOwn += snapshot.summary().laterOwnChanges();
            shown += snapshot.size();
            // With a budget of 100 and a first snapshot showing 60 blocks, the next operation gets
            // 40. Totals are still added in full, so blocks beyond the budget are counted even
            // though they are not shown.
            budget -= snapshot.size();
            // Empty snapshots are dropped from the list, but their totals have already been added
            // above.
            if (!snapshot.isEmpty()) snapshots.add(snapshot);
        }
        // The last argument is how many blocks were held back: 150 in total with 100 shown leaves
        // 50 hidden.
        PreviewSummary summary = new PreviewSummary(safe, conflicts, laterOwn, shown, total, total - shown);
        return new CheckpointPreviewResult.Ready(new CheckpointPreview(checkpoint.id(), checkpoint.label(),
                plan.availability(), plan, snapshots, summary));
    }

    /**
     * The checks run in a fixed order: existence, then owner, then dimension. A missing checkpoint
     * is therefore reported as unknown, never as belonging to someone else.
     */
    private Checkpoint require(UUID requester, DimensionRef requesterDimension, UUID checkpointId)
            throws RefusedException {
        Optional<Checkpoint> found = checkpoints.find(checkpointId);
        if (found.isEmpty())
            throw new RefusedException(CheckpointRefusal.UNKNOWN_CHECKPOINT,
                    "there is no checkpoint " + checkpointId.toString().substring(0, 8));

        Checkpoint checkpoint = found.get();
        if (!checkpoint.isOwnedBy(requester))
            throw new RefusedException(CheckpointRefusal.NOT_OWNER,
                    "checkpoint " + checkpoint.label() + " belongs to another player");

        if (!checkpoint.dimension().equals(requesterDimension))
            throw new RefusedException(CheckpointRefusal.WRONG_DIMENSION,
                    "checkpoint " + checkpoint.label() + " was taken in " + checkpoint.dimension()
                            + " but the request came from " + requesterDimension);

        return checkpoint;
    }

    /// a request-level refusal, carrying its reason and detail without a stack trace
    private static final class RefusedException extends Exception {
        private final CheckpointRefusal reason;
        private final String detail;

        private RefusedException(CheckpointRefusal reason, String detail) {
            // Suppression and the stack trace are both switched off. The exception only carries
            // its reason and detail from `require` to the two catch blocks that turn them into
            // results.
            super(detail, null, false, false);
            this.reason = reason;
            this.detail = detail;
        }
    }
}
