/*
 * Executes a restore by asking the planner for a verdict and then acting on it. A refused verdict
 * becomes a blocked result, and a planned one goes to execute. That method runs its checks before
 * any write: whether the plan is empty, whether anything can be written, whether item amounts are
 * still provable, and whether the ledger can settle the items. Only then does it write each
 * applicable change in order through the mutator, settle items with the ledger, and commit the new
 * operation and position states to history. Each step looks the operation up again by the plan's
 * id, so history must still hold it.
 */
package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.MementoFailpoint;
import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.config.RestoreConfig;
import io.github.jallatec.memento.history.ChangeRestoreState;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.ResourceDelta;
import io.github.jallatec.memento.history.RestoreEntry;
import io.github.jallatec.memento.history.RestoreEntryKind;
import io.github.jallatec.memento.history.RestoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Carries out a restore plan: writes the planned states, settles the items the operation moved,
 * and records the outcome in history. If the world rejects a write, the positions already written
 * are put back.
 */
final class RestoreExecutor {

    private final HistoryManager history;
    private final RestorePlanner planner;
    private final RestoreConfig config;
    /**
     * Supplies the timestamp stored on each restore entry that commit records.
     */
    private final LongSupplier clock;

    RestoreExecutor(HistoryManager history, RestorePlanner planner, LongSupplier clock) {
        this.history = Objects.requireNonNull(history, "history");
        this.planner = Objects.requireNonNull(planner, "planner");
        // Taken from the planner rather than passed in, so the planner and this executor work to
        // the same limits.
        this.config = planner.config();
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    RestoreResult run(RestoreRequest request, RestoreDirection direction, WorldStateReader reader,
                      WorldMutator mutator, RestorePermission permission) {
        // Overload for callers with no ledger. Item checks and settlement then go through
        // ItemLedger.NONE.
        return run(request, direction, reader, mutator, permission, ItemLedger.NONE);
    }

    RestoreResult run(RestoreRequest request, RestoreDirection direction, WorldStateReader reader,
                      WorldMutator mutator, RestorePermission permission, ItemLedger ledger) {
        Objects.requireNonNull(mutator, "mutator");
        Objects.requireNonNull(ledger, "ledger");

        // The same ledger is handed to the planner, so planning and execution consult one
        // inventory view.
        RestoreVerdict verdict = planner.plan(request, direction, reader, permission, ledger);

        return switch (verdict) {
            case RestoreVerdict.Refused refused -> {
                // Only the first issue is logged; the result carries the full list.
                MementoLog.operation("{} of {} refused: {}", direction,
                        shortId(request.operationId()), refused.issues().getFirst());
                yield RestoreResult.Blocked.refused(refused.issues());
            }
            case RestoreVerdict.Planned planned -> execute(request, planned.plan(), mutator, ledger);
        };
    }

    private RestoreResult execute(RestoreRequest request, RestorePlan plan, WorldMutator mutator,
                                  ItemLedger ledger) {
        // size counts every entry, skipped ones included, so zero means the plan holds no entries
        // at all.
        if (plan.size() == 0) {
            return RestoreResult.Blocked.refused(SafetyIssueType.NOTHING_TO_RESTORE,
                    "nothing in this operation is left to " + plan.direction().name().toLowerCase(Locale.ROOT));
        }

        // A plan with no writes but no conflicts still goes on. For example, if both entries are
        // skipped as SAFE, hasWork is false and isComplete is true. The movement is then empty,
        // the loop writes nothing, and commit can mark the operation settled with 0 blocks
        // restored.
        if (!plan.hasWork() && !plan.isComplete()) {
            return nothingSafeToDo(plan);
        }

        // Throws NoSuchElementException if history no longer holds the planned operation.
        Operation operation = history.find(plan.operationId()).orElseThrow();

        // Decide whether the inventory can be settled BEFORE changing anything. A player with a full
        // inventory should not end up with a half-undone operation for want of somewhere to put a sword.
        ItemMovement movement = ItemMovement.of(plan);

        // A previous restore of this operation died partway through. MEMENTO cannot know which of
        // its items moved and which did not, and every number it still owes the player is derived
        // from those items.
        if (operation.isResourceUncertain() && !movement.movesNothing()) {
            MementoLog.warn("{} of {} refused: a restore of it was interrupted after moving blocks, "
                            + "so what it owes in items can no longer be proven",
                    plan.direction(), shortId(plan.operationId()));
            return RestoreResult.Blocked.refused(SafetyIssueType.RESOURCE_CONFLICT,
                    "a restore of this operation was interrupted after it had moved blocks; "
                            + "MEMENTO cannot prove what items it still owes, and will not guess");
        }

        // Because this check runs before the loop, a refusal here leaves the world untouched.
        if (!movement.isSettleable(operation.player(), ledger)) {
            MementoLog.operation("{} of {} refused: the items it moved cannot be moved back",
                    plan.direction(), shortId(plan.operationId()));
            return RestoreResult.Blocked.refused(SafetyIssueType.RESOURCE_CONFLICT,
                    "this would have to " + movement + ", which your inventory cannot settle right now");
        }

        // Kept in write order so compensate can undo the writes newest first.
        List<PlannedChange> applied = new ArrayList<>(plan.applicable().size());

        for (PlannedChange entry : plan.applicable()) {
            // The first rejected write stops the loop. The rejected entry is never added to
            // applied, so compensate does not try to revert it.
            if (!mutator.setState(plan.dimension(), entry.position(), entry.target())) {
                return compensate(plan, applied, entry, mutator);
            }
            applied.add(entry);
            // The failpoint receives the number of writes made so far.
            MementoFailpoint.afterRestoreWrite(applied.size());
        }

        // The blocks have moved; the items must follow them.
        MementoFailpoint.beforeResourceSettlement();
        // Settlement happens only after every write succeeded. If a write fails, compensate
        // returns early and no items move.
        movement.settle(operation.player(), ledger);
        MementoFailpoint.afterResourceSettlement();

        return commit(request, plan, applied.size());
    }

    /**
     * The net movement a restore owes to a player's inventory: an undo hands back what the operation
     * consumed and takes back what it produced, a redo does the reverse.
     */
    private record ItemMovement(List<ItemStackSnapshot> toGive, List<ItemStackSnapshot> toTake) {

        static ItemMovement of(RestorePlan plan) {
            // Only applicable entries are summed, so skipped positions owe no items.
            var total = ResourceDelta.NONE;
            for (PlannedChange entry : plan.applicable()) {
                total = total.plus(entry.resourceDelta());
            }
            // For a summed delta that consumed A and produced B, an undo gives A and takes B, and
            // a redo gives B and takes A.
            return plan.direction() == RestoreDirection.UNDO
                    ? new ItemMovement(total.consumed(), total.produced())
                    : new ItemMovement(total.produced(), total.consumed());
        }

        boolean movesNothing() {
            return toGive.isEmpty() && toTake.isEmpty();
        }

        boolean isSettleable(UUID player, ItemLedger ledger) {
            // Both sides must pass. The take side is checked first and short-circuits the give
            // check.
            return ledger.canTake(player, toTake) && ledger.canGive(player, toGive);
        }

        void settle(UUID player, ItemLedger ledger) {
            // Items are taken before any are given. An empty side is not passed to the ledger.
            if (!toTake.isEmpty()) {
                ledger.take(player, toTake);
            }
            if (!toGive.isEmpty()) {
                ledger.give(player, toGive);
            }
        }

        @Override
        public String toString() {
            // This text is spliced into the RESOURCE_CONFLICT refusal message shown to the player.
            if (toGive.isEmpty()) {
                return "take back " + toTake;
            }
            return toTake.isEmpty() ? "hand back " + toGive : "hand back " + toGive + " and take back " + toTake;
        }
    }

    /**
     * Reached when the plan has entries, none of them will be written, and at least one is a
     * conflict.
     */
    private RestoreResult nothingSafeToDo(RestorePlan plan) {
        List<PlannedChange> conflicts = plan.conflicts();

        Operation operation = history.find(plan.operationId()).orElseThrow();

        // Remember which positions an undo skipped and why.
        recordSkipped(operation, plan);

        // Invalidation needs both the config switch and every conflict being MODIFIED_OTHER. A mix
        // of conflict kinds only logs.
        if (config.invalidateUnrecoverable() && plan.isEntirelyOtherPlayersWork()) {
            operation.markInvalidated();
            MementoLog.warn("operation {} is buried under later work by other players and will not be offered again",
                    shortId(operation.id()));
        } else {
            MementoLog.operation("{} of {} found nothing safe to write ({} conflict(s): {}, now {})",
                    plan.direction(), shortId(operation.id()), conflicts.size(),
                    plan.conflictSummary(), operation.stateBreakdown());
        }

        // The positions that were left standing are a merge offer, not a result. They are shown to
        // the player and never written without that player deciding to write them.
        if (!plan.mergeOffers().isEmpty()) {
            MementoLog.operation("{} of {} left {} position(s) holding your own later work; "
                            + "they are only removed if you ask for that specifically",
                    plan.direction(), shortId(operation.id()), plan.mergeOffers().size());
        }

        // The result lists at most maxIssuesReported conflicts.
        return RestoreResult.Blocked.noSafeChanges(cap(conflicts));
    }

    private RestoreResult commit(RestoreRequest request, RestorePlan plan, int blocksRestored) {
        Operation operation = history.find(plan.operationId()).orElseThrow();

        // reached is the whole-operation state used for a partial restore, while settled below is
        // the per-position state.
        RestoreState reached = plan.direction() == RestoreDirection.UNDO
                ? RestoreState.UNDONE : RestoreState.PRESENT;

        // Positions written by this restore, or already safely in place, count as settled. The
        // operation is only marked fully undone or redone when every restorable position is settled.
        List<PlannedChange> conflicts = plan.conflicts();
        ChangeRestoreState settled = plan.direction() == RestoreDirection.UNDO
                ? ChangeRestoreState.UNDONE : ChangeRestoreState.PRESENT;
        // Holds the positions written now plus those skipped as SAFE. Other skipped entries are
        // conflicts and are left out.
        List<BlockPosition> reaching = plan.entries().stream()
                .filter(entry -> entry.willBeApplied() || entry.state() == ConflictState.SAFE)
                .map(PlannedChange::position)
                .toList();
        // Positions settled by an earlier partial restore also count. For example, with restorable
        // positions {a,b,c}, an undo that writes a after b was already UNDONE, while c conflicts,
        // is not whole: the operation is marked partially restored as UNDONE.
        boolean whollySettled = operation.restorablePositions().stream()
                .allMatch(position -> reaching.contains(position) || operation.stateOf(position) == settled);
        if (whollySettled) {
            if (plan.direction() == RestoreDirection.UNDO) {
                operation.markUndone();
            } else {
                operation.markRedone();
            }
        } else {
            // A partial restore that left other work standing must not claim to be complete.
            operation.markPartiallyRestored(reached);
        }
        // Conflicts are never in reaching, so recordSkipped next marks different positions and
        // nothing is overwritten.
        operation.markPositions(reaching, settled);
        recordSkipped(operation, plan);

        RestoreEntryKind kind = plan.direction() == RestoreDirection.UNDO
                ? RestoreEntryKind.UNDO : RestoreEntryKind.REDO;
        // Records the number of blocks actually written and the number of conflicting positions
        // skipped, stamped with the injected clock.
        history.record(RestoreEntry.of(kind, operation.id(), request.requester(),
                clock.getAsLong(), blocksRestored, conflicts.size()));

        MementoLog.operation("{} of {} applied - {} ({} written, {} merged, {} skipped, now {} {})",
                plan.direction(), shortId(operation.id()), operation.label(), blocksRestored,
                plan.merges().size(), conflicts.size(), operation.status(), operation.stateBreakdown());

        if (!plan.mergeOffers().isEmpty()) {
            MementoLog.operation("{} of {} left {} position(s) holding your own later work; "
                            + "they are only removed if you ask for that specifically",
                    plan.direction(), shortId(operation.id()), plan.mergeOffers().size());
        }

        return new RestoreResult.Applied(operation.id(), plan.direction(), operation.label(),
                operation.status(), blocksRestored, plan.merges().size(), conflicts.size(), cap(conflicts));
    }

    /**
     * Puts back, newest first, the positions already written after a write failed.
     */
    private RestoreResult compensate(RestorePlan plan, List<PlannedChange> applied, PlannedChange failedAt,
                                     WorldMutator mutator) {
        List<PlannedChange> unrecovered = new ArrayList<>();

        // Each entry is set back to expectedCurrent, the value the plan expected before its write.
        // A failed revert is collected and the loop carries on with the older entries.
        for (int index = applied.size() - 1; index >= 0; index--) {
            PlannedChange entry = applied.get(index);
            if (!mutator.setState(plan.dimension(), entry.position(), entry.expectedCurrent())) {
                unrecovered.add(entry);
            }
        }

        if (unrecovered.isEmpty()) {
            MementoLog.warn("{} of {} failed at {} and the world was put back",
                    plan.direction(), shortId(plan.operationId()), failedAt.position());
        } else {
            MementoLog.error("MEMENTO could not put back " + unrecovered.size()
                    + " position(s) after a failed " + plan.direction() + " of "
                    + shortId(plan.operationId()) + "; the world is in a mixed state at " + unrecovered, null);
        }

        // Reports how many writes were made and how many were put back. With 5 written and 1
        // revert failing, that is 5 and 4, and the unrecovered list holds the one position.
        return new RestoreResult.Failed(plan.operationId(), applied.size(),
                applied.size() - unrecovered.size(), unrecovered,
                "the world rejected a write at " + failedAt.position());
    }

    /**
     * Records why each conflicting position was skipped. Only undo plans record this.
     */
    private static void recordSkipped(Operation operation, RestorePlan plan) {
        // A redo returns here, so it leaves per-position skip states as they were.
        if (plan.direction() != RestoreDirection.UNDO) {
            return;
        }
        for (PlannedChange conflict : plan.conflicts()) {
            operation.markPositions(List.of(conflict.position()), stateFor(conflict.state()));
        }
    }

    private static ChangeRestoreState stateFor(ConflictState conflict) {
        return switch (conflict) {
            case MODIFIED_SELF -> ChangeRestoreState.SKIPPED_LATER_SELF_CHANGE;
            case MODIFIED_OTHER -> ChangeRestoreState.SKIPPED_OTHER_PLAYER;
            // recordSkipped passes only conflicts, which exclude SAFE, so this branch covers the
            // remaining non-SAFE conflict states.
            default -> ChangeRestoreState.SKIPPED_CONFLICT;
        };
    }

    private List<PlannedChange> cap(List<PlannedChange> conflicts) {
        // With 10 conflicts and a limit of 3, the first 3 are returned as a subList view of the
        // plan's list.
        return conflicts.size() <= config.maxIssuesReported()
                ? conflicts
                : conflicts.subList(0, config.maxIssuesReported());
    }

    private static String shortId(UUID id) {
        // The canonical UUID text starts with 8 hex digits before its first hyphen, so this is
        // that first group.
        return id.toString().substring(0, 8);
    }
}
