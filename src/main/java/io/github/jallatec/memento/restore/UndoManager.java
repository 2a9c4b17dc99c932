package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.Operation;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Thin convenience over {@link RestoreExecutor} for undoing a specific operation or
 * the requester's most recent undoable one.
 *
 * <p>A {@code latest} request is still a {@link RestoreRequest} and is judged by the
 * same planner.</p>
 */
public final class UndoManager {

    private final HistoryManager history;
    private final RestoreExecutor executor;

    public UndoManager(HistoryManager history, RestorePlanner planner) {
        // Defaults to wall-clock milliseconds. The clock is only handed on to the executor.
        this(history, planner, System::currentTimeMillis);
    }

    public UndoManager(HistoryManager history, RestorePlanner planner, LongSupplier clock) {
        this.history = Objects.requireNonNull(history, "history");
        // Each UndoManager builds its own executor over the same history and planner.
        this.executor = new RestoreExecutor(history, planner, clock);
    }

    /** Undoes one specific operation using {@link ItemLedger#NONE}. */
    public RestoreResult undo(RestoreRequest request, WorldStateReader worldState, WorldMutator mutator,
                              RestorePermission permission) {
        return undo(request, worldState, mutator, permission, ItemLedger.NONE);
    }

    /** Undoes one specific operation, settling its items against {@code ledger}. */
    public RestoreResult undo(RestoreRequest request,
                              WorldStateReader worldState, WorldMutator mutator, RestorePermission permission,
                              ItemLedger ledger) {
        return executor.run(request, RestoreDirection.UNDO, worldState, mutator, permission, ledger);
    }

    /**
     * Undoes the requester's most recent undoable operation, if any.
     *
     * @return a refusal describing that there is nothing to undo when no operation qualifies
     */
    public RestoreResult undoLatest(UUID requester, DimensionRef requesterDimension,
                                    WorldStateReader worldState, WorldMutator mutator,
                                    RestorePermission permission) {
        return undoLatest(requester, requesterDimension, worldState, mutator, permission, ItemLedger.NONE);
    }

    /** Undoes the requester's most recent undoable operation, if any, settling its items. */
    public RestoreResult undoLatest(UUID requester, DimensionRef requesterDimension,
                                    WorldStateReader worldState, WorldMutator mutator,
                                    RestorePermission permission,
                                    ItemLedger ledger) {
        // The requester is checked before the history lookup. The dimension is checked later by
        // the RestoreRequest constructor.
        Objects.requireNonNull(requester, "requester");
        // This picks by requester only. The chosen operation still goes through the planner, so
        // the ownership, permission and dimension checks all apply.
        Optional<Operation> latest = history.latestUndoableOf(requester);
        if (latest.isEmpty()) {
            // Returned directly as Blocked, since there is no operation id for the planner to
            // judge.
            return RestoreResult.Blocked.refused(SafetyIssueType.NOTHING_TO_RESTORE,
                    "there is no operation of yours left to undo");
        }
        // Built without revertLaterOwnChanges, so undoLatest never merges over the requester's own
        // later work.
        return undo(new RestoreRequest(requester, requesterDimension, latest.get().id()),
                worldState, mutator, permission, ledger);
    }
}
