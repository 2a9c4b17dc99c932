/*
 * Redo entry points that pass a request to a RestoreExecutor with RestoreDirection.REDO, either
 * for a given operation or for the requester's latest redoable one looked up in the history. The
 * executor is built once in the constructor from the history, planner and clock, and every call
 * forwards the reader, mutator, permission and ledger to it unchanged. Overloads without a ledger
 * use ItemLedger.NONE, whose checks pass only empty item transfers.
 */
package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.Operation;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Redoes undone operations.
 *
 * <p>Redo is not a second restore engine: it runs through the same {@link
 * RestoreExecutor} as every other restore, with {@link RestoreDirection#REDO}.
 */
public final class RedoManager {

  private final HistoryManager history;
  private final RestoreExecutor executor;

  public RedoManager(HistoryManager history, RestorePlanner planner) {
    // The default clock is wall-clock milliseconds; the three-argument constructor takes any other
    // LongSupplier.
    this(history, planner, System::currentTimeMillis);
  }

  public RedoManager(HistoryManager history, RestorePlanner planner, LongSupplier clock) {
    this.history = Objects.requireNonNull(history, "history");
    // The executor gets the same history object that redoLatest queries, so lookup and restore
    // work on one history.
    this.executor = new RestoreExecutor(history, planner, clock);
  }

  public RestoreResult redo(
      RestoreRequest request,
      WorldStateReader reader,
      WorldMutator mutator,
      RestorePermission permission) {
    return redo(request, reader, mutator, permission, ItemLedger.NONE);
  }

  public RestoreResult redo(
      RestoreRequest request,
      WorldStateReader reader,
      WorldMutator mutator,
      RestorePermission permission,
      ItemLedger ledger) {
    return executor.run(request, RestoreDirection.REDO, reader, mutator, permission, ledger);
  }

  /** Redoes the requester's most recent redoable operation. */
  public RestoreResult redoLatest(
      UUID requester,
      DimensionRef requesterDimension,
      WorldStateReader reader,
      WorldMutator mutator,
      RestorePermission permission) {
    return redoLatest(requester, requesterDimension, reader, mutator, permission, ItemLedger.NONE);
  }

  public RestoreResult redoLatest(
      UUID requester,
      DimensionRef requesterDimension,
      WorldStateReader reader,
      WorldMutator mutator,
      RestorePermission permission,
      ItemLedger ledger) {
    Objects.requireNonNull(requester, "requester");
    // The history chooses which operation counts as the latest redoable one for this requester.
    Optional<Operation> latest = history.latestRedoableOf(requester);
    if (latest.isEmpty()) {
      // Nothing to redo is reported as a refusal, not a silent no-op.
      return RestoreResult.Blocked.refused(
          SafetyIssueType.NOTHING_TO_RESTORE, "you have not undone anything that could be redone");
    }
    // Wraps the found operation id in a request and reuses the explicit redo path, so both entry
    // points reach the executor the same way.
    return redo(
        new RestoreRequest(requester, requesterDimension, latest.get().id()),
        reader,
        mutator,
        permission,
        ledger);
  }
}
