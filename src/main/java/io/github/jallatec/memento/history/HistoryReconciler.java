package io.github.jallatec.memento.history;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.restore.WorldStateReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Settles operations whose restore was interrupted.
 *
 * <p>Reconciliation reads the world and marks each position by what actually
 * stands there. If any position cannot be read, the operation stays awaiting
 * reconciliation.
 *
 * <p>An interrupted operation that moves items is marked as owing items that can
 * no longer be proven.
 */
public final class HistoryReconciler {

    /** What one operation's reconciliation found, as position counts. */
    public record Outcome(int alreadyUndone,
                          int stillPresent,
                          int unrecognised,
                          int unreadable,
                          boolean itemsUnprovable,
                          boolean settled) {

        /** All positions examined. */
        public int total() {
            return alreadyUndone + stillPresent + unrecognised + unreadable;
        }

        @Override
        public String toString() {
            String found = alreadyUndone + " already undone, " + stillPresent + " still standing, "
                    + unrecognised + " neither";
            return unreadable == 0 ? found : found + ", " + unreadable + " could not be read yet";
        }
    }

    private HistoryReconciler() {
    }

    /**
     * Reconciles every operation awaiting reconciliation.
     *
     * <p>Only restorable changes count, collapsed to their net change per position.
     *
     * @return one outcome per operation the pass found, in history order
     */
    public static List<Outcome> reconcile(HistoryManager history, WorldStateReader world) {
        Objects.requireNonNull(history, "history");
        Objects.requireNonNull(world, "world");

        List<Outcome> outcomes = new ArrayList<>();
        // history.all() is a copy, so marking operations during the pass does not disturb the
        // iteration.
        for (Operation operation : history.all()) {
            if (!operation.awaitingReconciliation()) {
                continue;
            }
            Outcome outcome = reconcileOne(operation, world);
            outcomes.add(outcome);

            // Without reconciled() the operation stays awaiting, and the next pass retries it.
            if (!outcome.settled()) {
                MementoLog.warn(
                        "could not finish reconciling {} after an interrupted restore: {}"
                                + "; it stays unrestorable until those chunks can be read",
                        operation.label(), outcome);
                continue;
            }
            MementoLog.warn(
                    "reconciled {} after an interrupted restore: {}{}",
                    operation.label(), outcome,
                    outcome.itemsUnprovable()
                            ? " - what it owes in items can no longer be proven, so anything"
                                + " that would move items for it will be refused" : "");
        }
        return List.copyOf(outcomes);
    }

    private static Outcome reconcileOne(Operation operation, WorldStateReader world) {
        int undone = 0;
        int present = 0;
        int unrecognised = 0;
        int unreadable = 0;

        for (Map.Entry<BlockPosition, Net> entry : netChanges(operation).entrySet()) {
            BlockPosition position = entry.getKey();
            Net net = entry.getValue();

            Optional<BlockStateSnapshot> found = world.readState(operation.dimension(), position);
            if (found.isEmpty()) {
                // A position that cannot be read is neither counted as undone nor as present.
                unreadable++;
                continue;
            }
            BlockStateSnapshot actual = found.get();

            // The after state is tested first. If a position nets to no change (before equals
            // after), it counts as still present.
            if (actual.equals(net.after())) {
                present++;
                // Positions are marked even when the pass ends unsettled. A later pass re-marks
                // them.
                operation.markPositions(List.of(position), ChangeRestoreState.PRESENT);
            } else if (actual.equals(net.before())) {
                undone++;
                operation.markPositions(List.of(position), ChangeRestoreState.UNDONE);
            } else {
                // Something else changed this block; undoing it now would erase that.
                unrecognised++;
                operation.markPositions(List.of(position), ChangeRestoreState.SKIPPED_CONFLICT);
            }
        }

        // Only interrupted operations that move items lose their item proof;
        // a block-only operation is proven in full above.
        boolean itemsUnprovable = operation.wasInterrupted() && operation.movesItems();

        // An operation with no restorable changes has nothing to read, so it settles immediately.
        boolean settled = unreadable == 0;
        if (!settled) {
            // Left awaiting reconciliation so a later pass can retry.
            return new Outcome(undone, present, unrecognised, unreadable, itemsUnprovable, false);
        }

        // Reconciliation is recorded before the partial-restore mark is applied.
        operation.reconciled(itemsUnprovable);

        // A mix of undone and standing positions is a partial restore.
        if (undone > 0 && present > 0) {
            operation.markPartiallyRestored(RestoreState.PRESENT);
        }
        return new Outcome(undone, present, unrecognised, unreadable, itemsUnprovable, true);
    }

    /**
     * The net change per restorable position: the first {@code before} and the
     * last {@code after} recorded there.
     */
    private static Map<BlockPosition, Net> netChanges(Operation operation) {
        Map<BlockPosition, Net> collapsed = new LinkedHashMap<>();
        for (Change change : operation.changes()) {
            if (!change.isRestorable()) {
                continue;
            }
            // Changes A to B and then B to C at one position collapse to A to C. Positions keep
            // the order in which they were first seen.
            collapsed.merge(change.position(),
                    new Net(change.before(), change.after()),
                    (first, later) -> new Net(first.before(), later.after()));
        }
        return collapsed;
    }

    private record Net(BlockStateSnapshot before, BlockStateSnapshot after) {
    }
}
