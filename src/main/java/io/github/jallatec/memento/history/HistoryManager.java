package io.github.jallatec.memento.history;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.GameMode;
import io.github.jallatec.memento.config.MementoConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The in-memory history of operations and restore events.
 *
 * <p>The manager records operations, exposes read access to them,
 * drops the oldest once a limit is reached and invalidates some on purpose.
 */
public final class HistoryManager {

    /**
     * Never null. The no-argument constructor supplies the default config.
     */
    private final MementoConfig config;
    /** Insertion order is operation order - it is what every scan relies on. */
    private final Map<UUID, Operation> operations = new LinkedHashMap<>();
    /** Restore events, appended in order. Insertion order is time order. */
    private final List<RestoreEntry> journal = new ArrayList<>();
    /** The highest sequence number dropped for each player by retention. */
    private final Map<UUID, Long> prunedThrough = new LinkedHashMap<>();

    private HistoryEpoch epoch = HistoryEpoch.fresh();

    private RequiredHistory requiredHistory = RequiredHistory.NONE;

    /**
     * Numbering starts at 1, so a floor of 0 from prunedThrough means nothing has been dropped
     * yet.
     */
    private long nextSequence = 1L;

    public HistoryManager() {
        this(MementoConfig.DEFAULT);
    }

    public HistoryManager(MementoConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public MementoConfig config() {
        return config;
    }

    /** The current history epoch. */
    public HistoryEpoch epoch() {
        return epoch;
    }

    /** Sets which operations checkpoints still need. */
    public void requiredHistory(RequiredHistory required) {
        this.requiredHistory = Objects.requireNonNull(required, "required");
    }

    /** Highest sequence number dropped from {@code player}'s history, or 0. */
    public long prunedThrough(UUID player) {
        return prunedThrough.getOrDefault(player, 0L);
    }

    /** A copy of the truncation floors per player. */
    public Map<UUID, Long> prunedThroughByPlayer() {
        return Map.copyOf(prunedThrough);
    }

    /** The lowest sequence number still retained for {@code player}, if any. */
    public Optional<Long> lowestRetainedSequenceOf(UUID player) {
        // This scans every retained operation, open ones included. The result is empty when the
        // player has none.
        return operations.values().stream()
                .filter(operation -> operation.player().equals(player))
                .mapToLong(Operation::sequence)
                .min()
                .stream()
                .boxed()
                .findFirst();
    }

    public Operation open(UUID player, DimensionRef dimension, OperationType type,
                          GameMode gameMode, long startedAt) {
        // The post-increment gives the first operation sequence 1 and leaves the counter one past
        // it.
        Operation operation = new Operation(
                UUID.randomUUID(), nextSequence++, player, dimension, type, gameMode, startedAt);
        operations.put(operation.id(), operation);
        return operation;
    }

    /** Appends a change to its operation. */
    public void append(Change change) {
        // Throws IllegalArgumentException if the operation was never opened or has already been
        // dropped by retention.
        Operation operation = require(change.operationId());
        operation.add(change);
    }

    /** Finishes an operation and applies this player's retention limit. */
    public Operation close(UUID operationId, long endedAt, String label) {
        Operation operation = require(operationId);
        operation.close(endedAt, label);
        // Retention runs only on close, so a player's open operations never count toward the
        // limit.
        pruneFor(operation.player());
        return operation;
    }

    public Optional<Operation> find(UUID operationId) {
        return Optional.ofNullable(operations.get(operationId));
    }

    /** True when some operation is awaiting reconciliation after an interrupted restore. */
    public boolean anyAwaitingReconciliation() {
        for (Operation operation : operations.values()) {
            if (operation.awaitingReconciliation()) {
                return true;
            }
        }
        return false;
    }

    /** All retained operations, oldest first. */
    public List<Operation> all() {
        return List.copyOf(operations.values());
    }

    /** The retained operations that are no longer being recorded, oldest first. */
    public List<Operation> finished() {
        return operations.values().stream()
                .filter(operation -> operation.status() != OperationStatus.OPEN)
                .toList();
    }

    /**
     * The changes at {@code position} made by operations retained after
     * {@code operation}, in the same dimension, in the order they were recorded.
     */
    public List<Change> changesAfter(Operation operation, BlockPosition position) {
        Objects.requireNonNull(operation, "operation");
        Objects.requireNonNull(position, "position");

        List<Change> later = new ArrayList<>();
        boolean past = false;
        for (Operation candidate : operations.values()) {
            // Matching is by id, so the given operation must still be retained. If it is not,
            // nothing is ever "past" and the result is empty. Later changes from every player
            // count, not just the owner.
            if (candidate.id().equals(operation.id())) {
                past = true;
                continue;
            }
            if (!past || !candidate.dimension().equals(operation.dimension())) {
                continue;
            }
            for (Change change : candidate.changes()) {
                if (change.position().equals(position)) {
                    later.add(change);
                }
            }
        }
        return List.copyOf(later);
    }

    /** All retained operations belonging to one player, newest first. */
    public List<Operation> operationsOf(UUID player) {
        Objects.requireNonNull(player, "player");
        List<Operation> owned = new ArrayList<>();
        for (Operation operation : operations.values()) {
            if (operation.player().equals(player)) {
                owned.add(operation);
            }
        }
        // The list is built oldest first and then reversed, giving newest first. The copy is
        // unmodifiable.
        return List.copyOf(owned.reversed());
    }

    /** The player's newest undoable operation. */
    public Optional<Operation> latestUndoableOf(UUID player) {
        return operationsOf(player).stream()
                .filter(Operation::isUndoable)
                .findFirst();
    }

    /**
     * The operation of the player's newest undo that can still be redone,
     * found through the restore journal.
     */
    public Optional<Operation> latestRedoableOf(UUID player) {
        // The journal is walked newest to oldest. Undo entries whose operation is no longer
        // retained, or no longer redoable, are passed over.
        for (int index = journal.size() - 1; index >= 0; index--) {
            RestoreEntry entry = journal.get(index);
            if (!entry.requester().equals(player)
                    || entry.kind() != RestoreEntryKind.UNDO) {
                continue;
            }
            Operation operation = operations.get(entry.operationId());
            if (operation != null && operation.isRedoable()) {
                return Optional.of(operation);
            }
        }
        return Optional.empty();
    }

    /**
     * Drops every finished operation that has aged out of the retention
     * window, unless a checkpoint still needs it. Returns the number dropped.
     */
    public int pruneExpired(long nowMillis) {
        if (!config.hasTimeRetention()) {
            return 0;
        }
        // With now 10000 and retention 3000 the cutoff is 7000. An operation that ended at 6999 is
        // dropped, and one that ended at 7000 is kept.
        long cutoff = nowMillis - config.historyRetentionMillis();
        List<Operation> doomed = new ArrayList<>();
        for (Operation operation : operations.values()) {
            if (operation.status() == OperationStatus.OPEN) {
                continue;
            }
            // Unlike the per-player limit, time retention never drops an operation a checkpoint
            // still needs.
            if (operation.endedAt() < cutoff && !isRequired(operation)) {
                doomed.add(operation);
            }
        }
        drop(doomed);
        if (!doomed.isEmpty()) {
            MementoLog.operation("retention dropped {} operation(s) older than the window, {} retained",
                    doomed.size(), operations.size());
        }
        return doomed.size();
    }

    /** Marks an operation as no longer restorable. It stays readable in history. */
    public Operation invalidate(UUID operationId) {
        Operation operation = require(operationId);
        operation.markInvalidated();
        return operation;
    }

    /** Appends one restore event. */
    public void record(RestoreEntry entry) {
        journal.add(Objects.requireNonNull(entry, "entry"));
    }

    /** The restore journal, oldest first. */
    public List<RestoreEntry> journal() {
        return List.copyOf(journal);
    }

    /**
     * Replaces the retained operations and the restore journal with ones loaded
     * from disk, in the given order, keeping the current epoch.
     */
    public void restore(Collection<Operation> loaded, Collection<RestoreEntry> loadedJournal) {
        // The sequence counter passes as 1 and is raised past every loaded sequence. The
        // truncation floors start empty.
        restore(loaded, loadedJournal, epoch, 1L, Map.of());
    }

    /** Restores complete history state, including epoch, sequence counter and truncation floors. */
    public void restore(Collection<Operation> loaded,
                        Collection<RestoreEntry> loadedJournal,
                        HistoryEpoch storedEpoch,
                        long storedNextSequence,
                        Map<UUID, Long> storedPruning) {
        Objects.requireNonNull(loaded, "loaded");
        Objects.requireNonNull(loadedJournal, "loadedJournal");
        // Loaded state replaces the current state; it is never merged with it.
        operations.clear();
        journal.clear();
        prunedThrough.clear();
        this.epoch = Objects.requireNonNull(storedEpoch, "storedEpoch");
        // A stored value of 0 or below still starts numbering at 1.
        nextSequence = Math.max(1L, storedNextSequence);
        prunedThrough.putAll(Objects.requireNonNull(storedPruning, "storedPruning"));
        for (Operation operation : loaded) {
            operations.put(operation.id(), operation);
            // New operations never reuse a loaded sequence. With a stored counter of 5 and a
            // loaded operation numbered 9, numbering continues at 10.
            nextSequence = Math.max(nextSequence, operation.sequence() + 1L);
        }
        // The loaded history may exceed the current retention limit.
        pruneEveryPlayer();
        for (RestoreEntry entry : loadedJournal) {
            // Entries for operations that were never loaded, or were just pruned, are discarded.
            if (operations.containsKey(entry.operationId())) {
                journal.add(entry);
            }
        }
    }

    public int size() {
        return operations.size();
    }

    /** Empties the history, erasing every operation, restore event and truncation record. */
    public void clear() {
        operations.clear();
        journal.clear();
        prunedThrough.clear();
        // The epoch and the sequence counter survive.
    }

    /** Clears the history and starts a fresh epoch with sequence numbering from 1. */
    public HistoryEpoch newEpoch() {
        // Truncation floors are cleared along with everything else.
        clear();
        epoch = HistoryEpoch.fresh();
        // Restarting at 1 is only done together with a fresh epoch.
        nextSequence = 1L;
        return epoch;
    }

    /** The next sequence number that would be assigned. */
    public long nextSequence() {
        return nextSequence;
    }

    /** The most recent operation by sequence - insertion order merely resembles it. */
    public Optional<Operation> latest() {
        // A restore inserts operations in whatever order it was given, so the maximum is searched
        // for. On equal sequences the first one seen wins.
        Operation last = null;
        for (Operation operation : operations.values()) {
            if (last == null || operation.sequence() > last.sequence()) {
                last = operation;
            }
        }
        return Optional.ofNullable(last);
    }

    private Operation require(UUID operationId) {
        Operation operation = operations.get(operationId);
        if (operation == null) {
            throw new IllegalArgumentException("unknown operation: " + operationId);
        }
        return operation;
    }

    /**
     * Drops the player's oldest finished operations beyond {@code maxOperations}.
     *
     * <p>The per-player list is collected before anything is dropped. Open
     * operations are never touched.
     */
    private void pruneFor(UUID player) {
        List<Operation> owned = new ArrayList<>();
        for (Operation operation : operations.values()) {
            if (operation.player().equals(player) && operation.status() != OperationStatus.OPEN) {
                owned.add(operation);
            }
        }
        // With a limit of 100 and 103 finished operations, the oldest 3 in insertion order are
        // dropped.
        int excess = owned.size() - config.maxOperations();
        if (excess <= 0) {
            return;
        }

        // Operations a checkpoint still needs are dropped too, but with a warning.
        List<Operation> doomed = List.copyOf(owned.subList(0, excess));
        long required = doomed.stream().filter(this::isRequired).count();
        drop(doomed);
        if (required > 0) {
            MementoLog.warn(
                    "retention hit the limit of {} and had to drop {} operation(s) a checkpoint still needed; those checkpoints can no longer be fully restored",
                    config.maxOperations(),
                    required);
        }
        MementoLog.operation(
                "retention dropped {} operation(s) for one player, {} retained overall",
                doomed.size(), operations.size());
    }

    private boolean isRequired(Operation operation) {
        // The comparison is strict. If the lowest required sequence is 40, operation 41 onward is
        // required and 40 is not.
        return operation.sequence()
                > requiredHistory.lowestRequiredSequenceFor(operation.player());
    }

    /** Whether a checkpoint still needs this operation. */
    public boolean isRequiredByCheckpoint(Operation operation) {
        return isRequired(Objects.requireNonNull(operation, "operation"));
    }

    /**
     * Replaces the retained operation a compactor rewrote. The replacement must
     * keep the id, the sequence and the player of the original.
     */
    void replaceInPlace(Operation compacted) {
        Objects.requireNonNull(compacted, "compacted");
        // Putting an existing key into a LinkedHashMap keeps its original position, so scan order
        // is unchanged.
        Operation existing = operations.get(compacted.id());
        if (existing == null) {
            throw new IllegalArgumentException("no operation " + compacted.id() + " to replace");
        }
        // Retention, truncation floors and checkpoint checks all key on sequence and player. A
        // change to either would corrupt them.
        if (existing.sequence() != compacted.sequence()
                || !existing.player().equals(compacted.player())) {
            throw new IllegalArgumentException(
                    "a replacement for " + compacted.id() + " must keep its sequence and its player");
        }
        operations.put(compacted.id(), compacted);
    }

    /** Compacts the retained history. */
    public HistoryCompactor.Result compact() {
        return HistoryCompactor.compact(this);
    }

    /** Removes operations, records their truncation floors and drops restore events that point at them. */
    private void drop(List<Operation> doomed) {
        for (Operation operation : doomed) {
            operations.remove(operation.id());
            // Merging with max means the floor only rises. Dropping 7 after 9 leaves the floor at
            // 9.
            prunedThrough.merge(operation.player(), operation.sequence(), Math::max);
        }
        if (!doomed.isEmpty()) {
            // Restore events for dropped operations must not resurface as an orphaned redo chain.
            journal.removeIf(entry -> !operations.containsKey(entry.operationId()));
        }
    }

    /** Applies normal retention to every player. Used after loading. */
    private void pruneEveryPlayer() {
        // Players are pruned in the order they first appear in history.
        List<UUID> players = new ArrayList<>();
        for (Operation operation : operations.values()) {
            if (!players.contains(operation.player())) {
                players.add(operation.player());
            }
        }
        players.forEach(this::pruneFor);
    }
}
