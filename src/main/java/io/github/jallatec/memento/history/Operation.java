package io.github.jallatec.memento.history;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BoundingBox;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.GameMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The unit of undo/redo: one sequence of edits by one player.
 *
 * <p>This type is not thread-safe.
 *
 * <p>Changes are stored in the order they were added. The {@link #boundingBox()} is derived as
 * changes are added, so a closed operation can answer "did you touch this region?" without
 * rescanning.
 */
public final class Operation {

    private final UUID id;
    private final long sequence;
    private final UUID player;
    private final DimensionRef dimension;
    private final OperationType type;
    private final GameMode gameMode;
    private final long startedAt;
    /**
     * Holds every change, consequence changes included, so a position can appear here more than
     * once.
     */
    private final List<Change> changes = new ArrayList<>();
    private final Set<BlockPosition> positions = new LinkedHashSet<>();
    /**
     * Positions holding undoable work, excluding consequence changes. This is the position set the
     * operation's {@linkplain #stateOf per-position state} ranges over.
     */
    private final Set<BlockPosition> restorablePositions = new LinkedHashSet<>();
    /**
     * Keys stay equal to restorablePositions: add seeds each key once, restored fills exactly
     * those keys, and markPositions refuses any other key.
     */
    private final Map<BlockPosition, ChangeRestoreState> positionStates = new LinkedHashMap<>();

    /**
     * Starts at startedAt and only grows through add and close. Restored is the one place that
     * sets it directly.
     */
    private long endedAt;
    private boolean interrupted;
    private boolean awaitingReconciliation;
    private boolean resourceUncertain;
    private OperationStatus status = OperationStatus.OPEN;
    private RestoreState restoreState = RestoreState.PRESENT;
    /**
     * Null until the first add. Restored requires the stored box to be non-null.
     */
    private BoundingBox boundingBox;
    private String label;

    public Operation(
            UUID id,
            long sequence,
            UUID player,
            DimensionRef dimension,
            OperationType type,
            GameMode gameMode,
            long startedAt) {
        this.id = Objects.requireNonNull(id, "id");
        this.sequence = sequence;
        this.player = Objects.requireNonNull(player, "player");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.type = Objects.requireNonNull(type, "type");
        this.gameMode = Objects.requireNonNull(gameMode, "gameMode");
        this.startedAt = startedAt;
        // Seeding with startedAt keeps the max in add from reporting an end before the start.
        this.endedAt = startedAt;
        // Placeholder until close or rename supplies the real label.
        this.label = type + " in progress";
    }

    /**
     * Rebuilds an operation from persistence without per-position states. The stored
     * {@code endedAt} and {@code boundingBox} are kept as given.
     */
    public static Operation restored(
            UUID id,
            long sequence,
            UUID player,
            DimensionRef dimension,
            OperationType type,
            GameMode gameMode,
            long startedAt,
            long endedAt,
            BoundingBox boundingBox,
            String label,
            OperationStatus status,
            RestoreState restoreState,
            List<Change> changes) {
        return restored(
                id, sequence, player, dimension, type, gameMode, startedAt, endedAt, boundingBox,
                label, status, restoreState, changes, Map.of());
    }

    /**
     * Rebuilds an operation from persistence including its per-position states.
     *
     * <p>{@code positionStates} is keyed by position; a position with no entry restores as
     * {@link ChangeRestoreState#PRESENT} when the operation as a whole was present, and as
     * {@link ChangeRestoreState#UNDONE} when it was undone.
     */
    public static Operation restored(
            UUID id,
            long sequence,
            UUID player,
            DimensionRef dimension,
            OperationType type,
            GameMode gameMode,
            long startedAt,
            long endedAt,
            BoundingBox boundingBox,
            String label,
            OperationStatus status,
            RestoreState restoreState,
            List<Change> changes,
            Map<BlockPosition, ChangeRestoreState> positionStates) {
        // A fresh operation is OPEN, which is what lets add accept the replayed changes. The
        // status below must be set only after the replay, or add would throw.
        Operation operation = new Operation(id, sequence, player, dimension, type, gameMode, startedAt);
        for (Change change : changes) {
            // A stored change carrying another operation's id throws IllegalArgumentException
            // here.
            operation.add(change);
        }
        // replay re-derived the timestamps and the box; now pin them to what was stored
        operation.endedAt = endedAt;
        operation.boundingBox = Objects.requireNonNull(boundingBox, "boundingBox");
        operation.label = Objects.requireNonNull(label, "label");
        operation.status = Objects.requireNonNull(status, "status");
        operation.restoreState = Objects.requireNonNull(restoreState, "restoreState");
        // `restorablePositions` is only now complete; positions without a saved state take the fallback.
        ChangeRestoreState fallback =
                restoreState == RestoreState.UNDONE ? ChangeRestoreState.UNDONE : ChangeRestoreState.PRESENT;
        // Only restorable positions get a state. Saved entries for any other position are dropped.
        for (BlockPosition position : operation.restorablePositions) {
            operation.positionStates.put(position, positionStates.getOrDefault(position, fallback));
        }
        // An invalidated op restores nowhere, whatever its stored per-position states said.
        if (status == OperationStatus.INVALIDATED) {
            operation.positionStates.replaceAll((position, state) -> ChangeRestoreState.INVALIDATED);
        }
        return operation;
    }

    /** Folds one captured change into the open operation. Rejects a finished operation. */
    public void add(Change change) {
        Objects.requireNonNull(change, "change");
        if (status != OperationStatus.OPEN) {
            throw new IllegalStateException("operation " + id + " is closed and cannot take more changes");
        }
        if (!change.operationId().equals(id)) {
            throw new IllegalArgumentException(
                    "change belongs to operation " + change.operationId() + ", not " + id);
        }
        changes.add(change);
        positions.add(change.position());
        // Set.add returns false for a repeat, so a later restorable change at the same position
        // never resets that position's state to PRESENT.
        if (change.isRestorable() && restorablePositions.add(change.position())) {
            positionStates.put(change.position(), ChangeRestoreState.PRESENT);
        }
        // Example: a first change at (1,2,3) gives a one-block box; a later one at (5,0,3)
        // stretches it to span x 1..5, y 0..2, z 3.
        boundingBox = boundingBox == null ? BoundingBox.of(change.position()) : boundingBox.including(change.position());
        // Taking the max means a change stamped earlier than a previous one never moves endedAt
        // backwards.
        endedAt = Math.max(endedAt, change.timestamp());
    }

    /**
     * Finishes the operation. Closing an empty operation is refused.
     */
    public void close(long endedAt, String label) {
        if (status != OperationStatus.OPEN) {
            throw new IllegalStateException("operation " + id + " is already closed");
        }
        if (changes.isEmpty()) {
            throw new IllegalStateException("refusing to close operation " + id + " with no changes");
        }
        // A close time earlier than the latest change timestamp is ignored, not applied.
        this.endedAt = Math.max(this.endedAt, endedAt);
        this.label = Objects.requireNonNull(label, "label");
        this.status = OperationStatus.CLOSED;
    }

    public UUID id() {
        return id;
    }

    public long sequence() {
        return sequence;
    }

    public UUID player() {
        return player;
    }

    public DimensionRef dimension() {
        return dimension;
    }

    public OperationType type() {
        return type;
    }

    public GameMode gameMode() {
        return gameMode;
    }

    public RestoreState restoreState() {
        return restoreState;
    }

    /** Whether the work has been committed and may be undone or redone. */
    public boolean isFinished() {
        // OPEN and INVALIDATED are both unfinished, so neither can be undone, redone or marked.
        return status == OperationStatus.CLOSED || status == OperationStatus.PARTIAL;
    }

    /** Whether there is still recorded work to take back. */
    public boolean isUndoable() {
        // Per-position, not operation-level.
        return isFinished() && !undoablePositions().isEmpty();
    }

    /** Whether there is still recorded work to put back. */
    public boolean isRedoable() {
        return isFinished() && !redoablePositions().isEmpty();
    }

    /** The state of one position's work; unknown positions are treated as present. */
    public ChangeRestoreState stateOf(BlockPosition position) {
        // This also covers positions touched only by consequence changes, which never get an
        // entry.
        return positionStates.getOrDefault(position, ChangeRestoreState.PRESENT);
    }

    public ChangeRestoreState stateOf(Change change) {
        return stateOf(change.position());
    }

    /**
     * Records that these positions' work is now in a given state.
     *
     * <p>Touching a position that belongs to no restorable change is refused.
     */
    public void markPositions(Collection<BlockPosition> touched, ChangeRestoreState state) {
        Objects.requireNonNull(touched, "touched");
        Objects.requireNonNull(state, "state");
        for (BlockPosition position : touched) {
            // Entries earlier in the collection are already written when a later position throws.
            if (!restorablePositions.contains(position)) {
                throw new IllegalArgumentException(
                        position + " is not restorable work of operation " + id);
            }
            positionStates.put(position, state);
        }
    }

    /** The restorable positions currently in one state, in capture order. */
    public List<BlockPosition> positionsIn(ChangeRestoreState state) {
        // Capture order comes from the LinkedHashSet.
        return restorablePositions.stream().filter(position -> stateOf(position) == state).toList();
    }

    /** How many restorable positions are in each state. */
    public Map<ChangeRestoreState, Integer> stateBreakdown() {
        // States with no positions are absent from the map, not present with zero.
        Map<ChangeRestoreState, Integer> breakdown = new EnumMap<>(ChangeRestoreState.class);
        for (BlockPosition position : restorablePositions) {
            breakdown.merge(stateOf(position), 1, Integer::sum);
        }
        return breakdown;
    }

    /** The undoable positions, in capture order. */
    public List<BlockPosition> undoablePositions() {
        return restorablePositions.stream().filter(position -> stateOf(position).isUndoable()).toList();
    }

    /** The redoable positions, in capture order. */
    public List<BlockPosition> redoablePositions() {
        return restorablePositions.stream().filter(position -> stateOf(position).isRedoable()).toList();
    }

    /**
     * Marks a restore that stopped short: the operation becomes {@code PARTIAL} with the given
     * restore state.
     */
    public void markPartiallyRestored(RestoreState reached) {
        // An INVALIDATED operation is unfinished here, so it cannot become PARTIAL.
        requireFinished();
        this.status = OperationStatus.PARTIAL;
        this.restoreState = Objects.requireNonNull(reached, "reached");
    }

    /**
     * Marks the operation as interrupted and awaiting reconciliation.
     */
    public void markInterrupted() {
        // No status check, so any operation, even an open one, can be flagged.
        this.interrupted = true;
        this.awaitingReconciliation = true;
    }

    /**
     * Flags the operation for re-checking without recording that it was interrupted.
     */
    public void markNeedsVerification() {
        this.awaitingReconciliation = true;
    }

    /**
     * Whether any restorable change in this operation has an item delta that is either unaccounted
     * or not empty.
     */
    public boolean movesItems() {
        for (Change change : changes) {
            // Consequence changes never count as moving items.
            if (!change.isRestorable()) {
                continue;
            }
            ResourceDelta delta = change.delta();
            // UNKNOWN has empty lists, so the accounted check must come first or unknown movement
            // would read as none.
            if (!delta.accounted() || !delta.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Called by reconciliation once it has re-checked what was cut short. */
    public void clearInterrupted() {
        this.interrupted = false;
        this.awaitingReconciliation = false;
    }

    public boolean awaitingReconciliation() {
        return awaitingReconciliation;
    }

    /**
     * Reports what reconciliation could not prove.
     *
     * <p>Resource uncertainty is only ever raised here, never lowered.
     */
    public void reconciled(boolean itemsUnprovable) {
        this.awaitingReconciliation = false;
        // Once a pass has run, the row is settled rather than interrupted.
        this.interrupted = false;

        // Sticky: a later pass reporting false never clears an earlier true.
        this.resourceUncertain = this.resourceUncertain || itemsUnprovable;
    }

    /** Whether this operation's item accounting has been declared untrustworthy. */
    public boolean isResourceUncertain() {
        return resourceUncertain;
    }

    public boolean wasInterrupted() {
        return interrupted;
    }

    /**
     * Declares this operation's consumed/produced accounting untrustworthy.
     */
    public void markResourceUncertain() {
        this.resourceUncertain = true;
    }

    /**
     * Marks the operation as having lost its undo/redo capability. <strong>This does not restore
     * or (un)apply any world state</strong>. Kept distinct from {@link #markUndone}.
     */
    public void markInvalidated() {
        // Also rejects a second invalidation, since INVALIDATED is not finished.
        requireFinished();
        this.status = OperationStatus.INVALIDATED;
        // Every position goes with it, so none stays undoable or redoable.
        this.positionStates.replaceAll((position, state) -> ChangeRestoreState.INVALIDATED);
    }

    private void requireFinished() {
        if (!isFinished()) {
            throw new IllegalStateException(
                    "operation " + id + " is " + status + " and cannot be marked");
        }
    }

    /**
     * Flips the restore flag to undone. <strong>This does not undo anything in the world</strong>.
     */
    public void markUndone() {
        // This checks per-position undoability, not restoreState. Per-position states are left
        // untouched; they are recorded through markPositions.
        if (!isUndoable()) {
            throw new IllegalStateException(
                    "operation " + id + " cannot be undone in state " + status + "/" + restoreState);
        }
        // A PARTIAL operation returns to CLOSED once fully undone.
        this.status = OperationStatus.CLOSED;
        this.restoreState = RestoreState.UNDONE;
    }

    /** Counterpart to {@link #markUndone()} for the redo path. */
    public void markRedone() {
        if (!isRedoable()) {
            throw new IllegalStateException(
                    "operation " + id + " cannot be redone in state " + status + "/" + restoreState);
        }
        this.status = OperationStatus.CLOSED;
        this.restoreState = RestoreState.PRESENT;
    }

    public long startedAt() {
        return startedAt;
    }

    public long endedAt() {
        return endedAt;
    }

    /** Changes in capture order. The list is exposed read-only; mutate only via {@link #add}. */
    public List<Change> changes() {
        // The view is live and shows changes added later.
        return Collections.unmodifiableList(changes);
    }

    public OperationStatus status() {
        return status;
    }

    public BoundingBox boundingBox() {
        return boundingBox;
    }

    public String label() {
        return label;
    }

    /**
     * Gives the operation a new name. Only the label changes; {@code sequence} is left alone.
     *
     * @throws IllegalStateException if the operation is still open
     */
    public void rename(String newLabel) {
        Objects.requireNonNull(newLabel, "newLabel");
        if (newLabel.isBlank()) {
            throw new IllegalArgumentException("an operation needs a name");
        }
        // PARTIAL and INVALIDATED operations may still be renamed; only OPEN is refused.
        if (isOpen()) {
            throw new IllegalStateException("operation " + id + " is not finished yet");
        }
        // Example: "  Bridge " is stored as "Bridge".
        this.label = newLabel.strip();
    }

    public int size() {
        return changes.size();
    }

    public boolean isOpen() {
        return status == OperationStatus.OPEN;
    }

    public Set<BlockPosition> positions() {
        return Collections.unmodifiableSet(positions);
    }

    /** Positions holding undoable work, excluding consequence changes. */
    public Set<BlockPosition> restorablePositions() {
        return Collections.unmodifiableSet(restorablePositions);
    }

    /** How many of the changes are not restorable. */
    public int consequenceCount() {
        // This counts changes, not positions: two consequence changes at one block count as 2.
        return (int) changes.stream().filter(change -> !change.isRestorable()).count();
    }

    @Override
    public String toString() {
        // UUID.toString always yields 36 characters, so the first 8 always exist.
        return "Operation[#" + sequence + " " + id.toString().substring(0, 8)
                + " " + type + " " + status + "/" + restoreState + " " + size() + " changes]";
    }
}
