package io.github.jallatec.memento;

import io.github.jallatec.memento.api.BoundingBox;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.checkpoint.Checkpoint;
import io.github.jallatec.memento.checkpoint.CheckpointAvailability;
import io.github.jallatec.memento.checkpoint.CheckpointManager;
import io.github.jallatec.memento.checkpoint.CheckpointPlanner;
import io.github.jallatec.memento.checkpoint.CheckpointPreviewResult;
import io.github.jallatec.memento.checkpoint.CheckpointRefusal;
import io.github.jallatec.memento.checkpoint.CheckpointRestoreResult;
import io.github.jallatec.memento.checkpoint.CheckpointRestorer;
import io.github.jallatec.memento.checkpoint.CheckpointResult;
import io.github.jallatec.memento.config.MementoConfig;
import io.github.jallatec.memento.grouping.BoundaryReason;
import io.github.jallatec.memento.grouping.OperationGrouper;
import io.github.jallatec.memento.history.HistoryCompactor;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.HistoryReconciler;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.persistence.HistoryFormatException;
import io.github.jallatec.memento.persistence.HistoryStore;
import io.github.jallatec.memento.persistence.RestoreIntentJournal;
import io.github.jallatec.memento.persistence.StoredHistory;
import io.github.jallatec.memento.preview.PreviewBuilder;
import io.github.jallatec.memento.preview.PreviewMode;
import io.github.jallatec.memento.preview.PreviewResult;
import io.github.jallatec.memento.restore.ItemLedger;
import io.github.jallatec.memento.restore.RedoManager;
import io.github.jallatec.memento.restore.RestoreDirection;
import io.github.jallatec.memento.restore.RestorePermission;
import io.github.jallatec.memento.restore.RestorePlanner;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.RestoreResult;
import io.github.jallatec.memento.restore.RestoreVerdict;
import io.github.jallatec.memento.restore.SafetyIssueType;
import io.github.jallatec.memento.restore.UndoManager;
import io.github.jallatec.memento.restore.WorldMutator;
import io.github.jallatec.memento.restore.WorldStateReader;
import io.github.jallatec.memento.tracking.ChangeRecorder;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Access point for the platform-free essentials. */
public final class MementoCore {

    private final MementoConfig config;
    private final HistoryManager history;
    private final OperationGrouper grouper;
    private final ChangeRecorder recorder;
    private final HistoryStore store;
    private final RestorePlanner planner;
    private final UndoManager undoManager;
    private final RedoManager redoManager;
    private final PreviewBuilder previewBuilder;
    private final CheckpointManager checkpoints;
    private final CheckpointPlanner checkpointPlanner;
    private final CheckpointRestorer checkpointRestorer;
    /**
     * Until replaced, anyone may restore anyone's work, the journal records nothing and no items
     * are settled; install these before load and before the first restore.
     */
    private RestorePermission permission = RestorePermission.ALLOW_ALL;
    private RestoreIntentJournal restoreJournal = RestoreIntentJournal.NONE;
    private ItemLedger ledger = ItemLedger.NONE;

    public MementoCore(MementoConfig config, HistoryStore store) {
        this(config, store, System::currentTimeMillis);
    }

    /**
     * The clock only drives the undo and redo managers; the journal entries below take the system
     * time directly.
     */
    public MementoCore(MementoConfig config, HistoryStore store, LongSupplier clock) {
        this.config = Objects.requireNonNull(config, "config");
        this.store = Objects.requireNonNull(store, "store");
        this.history = new HistoryManager(config);
        this.grouper = new OperationGrouper(config.grouping(), history);
        this.recorder = new ChangeRecorder(grouper);
        this.planner = new RestorePlanner(history, config.restore());
        this.undoManager = new UndoManager(history, planner, clock);
        this.redoManager = new RedoManager(history, planner, clock);
        this.previewBuilder = new PreviewBuilder(config.preview());
        this.checkpoints = new CheckpointManager(config.checkpoint(), history);
        // Links the history to the checkpoint manager, so it must come after the checkpoints exist
        // and before the checkpoint planner and restorer that rely on both.
        history.requiredHistory(checkpoints);
        this.checkpointPlanner = new CheckpointPlanner(checkpoints, planner);
        this.checkpointRestorer = new CheckpointRestorer(checkpoints, checkpointPlanner, undoManager, previewBuilder);
    }

    public MementoConfig config() {
        return config;
    }

    public HistoryManager history() {
        return history;
    }

    public OperationGrouper grouper() {
        return grouper;
    }

    public ChangeRecorder recorder() {
        return recorder;
    }

    public RestorePlanner planner() {
        return planner;
    }

    public ItemLedger ledger() {
        return ledger;
    }

    public HistoryStore store() {
        return store;
    }

    public CheckpointManager checkpoints() {
        return checkpoints;
    }

    public CheckpointPlanner checkpointPlanner() {
        return checkpointPlanner;
    }

    /** Mark a place in the player's history. */
    public CheckpointResult createCheckpoint(UUID player, DimensionRef dimension, String label, long nowMillis) {
        return checkpoints.create(player, dimension, label, nowMillis);
    }

    /**
     * Rename an operation after it was made. Only the operation's own player, or someone allowed to
     * restore others, may do so; the world is not touched.
     */
    public RestoreResult renameOperation(UUID requester, UUID operationId, String label) {
        Objects.requireNonNull(requester, "requester");
        Optional<Operation> found = history.find(operationId);
        if (found.isEmpty()) {
            return RestoreResult.Blocked.refused(SafetyIssueType.UNKNOWN_OPERATION,
                    "that operation is no longer in the history");
        }
        Operation operation = found.get();
        // Checks run in order: unknown id, then ownership, then a blank name, so a stranger learns
        // nothing about the label rule.
        if (!operation.player().equals(requester) && !permission.mayRestoreOthers(requester)) {
            return RestoreResult.Blocked.refused(SafetyIssueType.NOT_OWNER,
                    "that operation belongs to another player");
        }
        // A null label throws here rather than being refused.
        if (label.isBlank()) {
            return RestoreResult.Blocked.refused(SafetyIssueType.NOTHING_TO_RESTORE,
                    "an operation needs a name");
        }
        operation.rename(label);
        MementoLog.operation("{} renamed an operation to {}", requester, operation.label());
        // Reported as an applied result with zero counts and no issues, so callers can handle it
        // like any other result; no block changed.
        return new RestoreResult.Applied(operation.id(), RestoreDirection.UNDO,
                operation.label(), operation.status(), 0, 0, 0, List.of());
    }

    /** Mark a place at a given operation in the history. */
    public CheckpointResult createCheckpointAt(UUID player, DimensionRef dimension, UUID operationId, String label,
            long nowMillis) {
        // The anchor must still be in the history; pruned or compacted operations cannot carry a
        // checkpoint.
        Optional<Operation> anchor = history.find(operationId);
        if (anchor.isEmpty()) {
            // A refusal, not a throw: an unknown id leaves the player a message.
            return new CheckpointResult.Refused(CheckpointRefusal.UNKNOWN_CHECKPOINT,
                    "that operation is no longer in the history");
        }
        return checkpoints.createAt(player, dimension, label, nowMillis, anchor.get());
    }

    public CheckpointResult renameCheckpoint(UUID requester, UUID checkpointId, String label) {
        return checkpoints.rename(requester, checkpointId, label);
    }

    public CheckpointResult protectCheckpoint(UUID requester, UUID checkpointId, boolean protectedFlag) {
        return checkpoints.setProtected(requester, checkpointId, protectedFlag);
    }

    /** Remove a checkpoint. */
    public CheckpointResult deleteCheckpoint(UUID requester, UUID checkpointId) {
        return checkpoints.delete(requester, checkpointId);
    }

    public List<Checkpoint> checkpointsOf(UUID player) {
        return checkpoints.of(player);
    }

    public CheckpointPreviewResult previewCheckpoint(UUID requester, DimensionRef dimension,
            UUID checkpointId, WorldStateReader reader, PreviewMode mode) {
        return checkpointRestorer.preview(requester, dimension, checkpointId, reader, permission, mode, ledger);
    }

    /** Bring the world back to the checkpoint. */
    public CheckpointRestoreResult restoreCheckpoint(UUID requester, DimensionRef dimension,
            UUID checkpointId, WorldStateReader reader, WorldMutator mutator) {
        Objects.requireNonNull(requester, "requester");
        // Nothing the player was in the middle of is part of what they are restoring to.
        grouper.close(requester, BoundaryReason.INTERACTION_BREAK);
        // The restorer runs with recording suppressed so its own block writes do not turn into a
        // new player operation.
        return recorder.whileSuppressed(() -> checkpointRestorer.restore(
                requester, dimension, checkpointId, reader, mutator, permission, ledger));
    }

    /**
     * Decide how much the restore journal deserves to be believed, and act on it.
     *
     * <p>A journal that is malformed, or absent next to a history that has operations in it, cannot be
     * trusted; every finished operation is then checked against the world before it can be restored.
     */
    private void verifyEverythingIfTheJournalCannotBeTrusted() {
        RestoreIntentJournal.State state = restoreJournal.state();
        // && binds tighter than ||: a malformed journal is always suspicious, while an absent one
        // is only suspicious if the history has operations. An absent journal beside an empty
        // history is a fresh start.
        boolean suspicious = state == RestoreIntentJournal.State.MALFORMED
                || state == RestoreIntentJournal.State.ABSENT && history.size() > 0;
        if (!suspicious) {
            return;
        }
        // Only finished operations are marked; any still open in the grouper are left alone.
        List<Operation> finished = history.finished();
        for (Operation operation : finished) {
            operation.markNeedsVerification();
        }
        MementoLog.warn("the restore journal is {} beside a history of {} operation(s); every one of them will be checked against the world before it can be restored",
                state, finished.size());
    }

    /** Check the history against the world before anything restores an operation. */
    public List<HistoryReconciler.Outcome> reconcile(WorldStateReader world) {
        // Reconcile first, so the journal check below sees each operation's updated state.
        List<HistoryReconciler.Outcome> outcomes = HistoryReconciler.reconcile(history, world);
        // Clear every journal entry whose operation no longer waits for reconciliation.
        for (UUID pending : restoreJournal.unfinished()) {
            Operation named = history.find(pending).orElse(null);
            // An entry is kept only while its operation is still in the history and still waits;
            // entries for operations that were pruned are dropped too.
            if (named == null || !named.awaitingReconciliation()) {
                restoreJournal.finished(pending);
            }
        }
        return outcomes;
    }

    /** Whether any operation still waits for reconciliation. */
    public boolean awaitingReconciliation() {
        return history.anyAwaitingReconciliation();
    }

    public void restoreJournal(RestoreIntentJournal journal) {
        this.restoreJournal = Objects.requireNonNull(journal, "journal");
    }

    /** Install the ledger a restore uses to settle the resources an operation moved. */
    public void ledger(ItemLedger ledger) {
        this.ledger = Objects.requireNonNull(ledger, "ledger");
    }

    public void permission(RestorePermission permission) {
        this.permission = Objects.requireNonNull(permission, "permission");
    }

    public void tick(long nowMillis) {
        // Grouping is advanced before pruning, so operations closed by this tick count as finished
        // when expiry is checked.
        grouper.tick(nowMillis);
        history.pruneExpired(nowMillis);
    }

    public void onInteractionBreak(UUID player) {
        grouper.onInteractionBreak(player);
    }

    public void onPlayerLeft(UUID player) {
        // The player's current action ends before their group closes, so nothing half-done stays
        // open after they leave.
        grouper.endAction(player);
        grouper.close(player, BoundaryReason.PLAYER_LEFT);
    }

    /** Build a dry-run report without changing the world. */
    public PreviewResult preview(RestoreRequest request, RestoreDirection direction,
                                 WorldStateReader reader, PreviewMode mode) {
        // The unlimited form passes a null region through to the builder.
        return preview(request, direction, reader, mode, null);
    }

    /** Same, limited to {@code region}. */
    public PreviewResult preview(RestoreRequest request, RestoreDirection direction,
                                 WorldStateReader reader, PreviewMode mode,
                                 BoundingBox region) {
        RestoreVerdict verdict = planner.plan(request, direction, reader, permission, ledger);
        return switch (verdict) {
            case RestoreVerdict.Refused refused -> new PreviewResult.Unavailable(refused.issues());
            case RestoreVerdict.Planned planned -> new PreviewResult.Ready(
                    previewBuilder.build(planned.plan(),
                            history.find(request.operationId())
                                    .map(Operation::label).orElse(""),
                            mode, region));
        };
    }

    public RestoreResult undo(RestoreRequest request, WorldStateReader reader, WorldMutator mutator) {
        // The journal writes happen inside the suppressed section, after the player's open group
        // was closed.
        return restore(request.requester(), () -> journalled(request.operationId(), RestoreDirection.UNDO,
                () -> undoManager.undo(request, reader, mutator, permission, ledger)));
    }

    public RestoreResult undoLatest(UUID requester, DimensionRef dimension,
                                    WorldStateReader reader, WorldMutator mutator) {
        // The latest variants have no id up front, so no intent is noted before the restore; the
        // id is taken from the result afterwards.
        return restore(requester, () -> journalled(null, RestoreDirection.UNDO,
                () -> undoManager.undoLatest(requester, dimension, reader, mutator, permission, ledger)));
    }

    public RestoreResult redo(RestoreRequest request, WorldStateReader reader, WorldMutator mutator) {
        return restore(request.requester(), () -> journalled(request.operationId(), RestoreDirection.REDO,
                () -> redoManager.redo(request, reader, mutator, permission, ledger)));
    }

    public RestoreResult redoLatest(UUID requester, DimensionRef dimension,
                                    WorldStateReader reader, WorldMutator mutator) {
        return restore(requester, () -> journalled(null, RestoreDirection.REDO,
                () -> redoManager.redoLatest(requester, dimension, reader, mutator, permission, ledger)));
    }

    /**
     * Read the history from the store. A file that cannot be read propagates as an exception rather
     * than being treated as an empty history.
     */
    public void load() throws IOException, HistoryFormatException {
        StoredHistory loaded = store.load();
        history.restore(loaded.operations(), loaded.journal(), loaded.epoch(), loaded.nextSequence(),
                loaded.prunedThrough());
        // Checkpoints are restored after the operations so their anchors can be found in the
        // loaded history.
        checkpoints.restore(loaded.checkpoints());

        // Leftover intents are restores we cannot confirm finished; mark those operations interrupted.
        for (UUID interrupted : restoreJournal.unfinished()) {
            history.find(interrupted).ifPresent(operation -> {
                operation.markInterrupted();
                MementoLog.warn("operation {} was being restored when the server stopped; its recorded positions are not trusted until it is restored again", operation.label());
            });
        }

        // Runs after the interrupted marks, so an operation can end up both interrupted and
        // awaiting verification.
        verifyEverythingIfTheJournalCannotBeTrusted();

        MementoLog.operation("history loaded: {} operation(s), {} restore(s) and {} checkpoint(s) from {} ({}, next sequence {})",
                loaded.operations().size(), loaded.journal().size(), loaded.checkpoints().size(),
                store.describe(), loaded.epoch(), loaded.nextSequence());

        // A checkpoint that can no longer be fully restored is kept, but reported now.
        for (Checkpoint checkpoint : checkpoints.all()) {
            CheckpointAvailability availability = checkpoints.availabilityOf(checkpoint);
            if (!availability.isFullyRestorable()) {
                MementoLog.warn("checkpoint {} loaded as {} - it can no longer return the world to its mark",
                        checkpoint.label(), availability);
            }
        }
    }

    /** Drop the history that nothing can restore any more. @return how much was dropped. */
    public HistoryCompactor.Result compact() {
        return history.compact();
    }

    public void save() throws IOException {
        // Closing every open group first turns in-progress work into finished operations, since
        // only finished ones are written.
        grouper.closeAll(BoundaryReason.SHUTDOWN);
        List<Operation> finished = history.finished();
        store.save(new StoredHistory(finished, history.journal(), checkpoints.all(), history.epoch(), history.nextSequence(),
                history.prunedThroughByPlayer()));
        MementoLog.operation("history saved: {} operation(s), {} restore(s) and {} checkpoint(s) to {}",
                finished.size(), history.journal().size(), checkpoints.size(), store.describe());
    }

    private RestoreResult restore(UUID requester, Supplier<RestoreResult> action) {
        Objects.requireNonNull(requester, "requester");
        // A restore is not part of the player's current interaction, and must not join their next operation.
        grouper.close(requester, BoundaryReason.INTERACTION_BREAK);
        // Suppress the recorder so the restore's own writes are not recorded as new player work.
        return recorder.whileSuppressed(action);
    }

    /**
     * Run a restore with its intent noted, and clear the note only once the outcome is known.
     *
     * <p>The intent is noted before anything mutates the world, and cleared after. A crash anywhere
     * between leaves the operation marked for the next start.
     */
    private RestoreResult journalled(UUID operationId, RestoreDirection direction, Supplier<RestoreResult> action) {
        // An operation still awaiting reconciliation is attempted again, not noted again.
        boolean alreadyNoted = operationId != null
                && history.find(operationId).map(Operation::awaitingReconciliation).orElse(false);
        if (operationId != null && !alreadyNoted) {
            restoreJournal.beginning(operationId, direction.name(), System.currentTimeMillis());
        }
        RestoreResult result = action.get();
        // Without a request id the id comes from an applied result; a blocked latest restore
        // yields null and leaves the journal untouched.
        UUID settled = operationId != null ? operationId : idOf(result);
        // Entries for operations awaiting reconciliation stay until reconcile clears them.
        if (settled == null || alreadyNoted) {
            return result;
        }
        // Only an applied restore clears an earlier "interrupted" mark.
        if (result instanceof RestoreResult.Applied) {
            // A blocked restore clears the journal entry but leaves the interrupted mark in place.
            history.find(settled).ifPresent(Operation::clearInterrupted);
        }
        // Cleared whatever the outcome once it is known; only a crash before this line leaves the
        // entry for the next start.
        restoreJournal.finished(settled);
        return result;
    }

    private static UUID idOf(RestoreResult result) {
        // Only an applied result carries an operation id worth settling; anything else gives null.
        return result instanceof RestoreResult.Applied applied ? applied.operationId() : null;
    }
}
