package io.github.jallatec.memento.checkpoint;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.config.CheckpointConfig;
import io.github.jallatec.memento.history.HistoryCursor;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.OperationStatus;
import io.github.jallatec.memento.history.RequiredHistory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * The registry of checkpoints.
 *
 * <p>Checkpoints name positions in history; they neither record changes nor
 * modify the record.
 */
public final class CheckpointManager implements RequiredHistory {

    /** What a checkpoint is called if the player does not name it. */
    public static final String DEFAULT_LABEL = "Memory";

    private final CheckpointConfig config;
    private final HistoryManager history;

    /** Keyed by id, in insertion order. */
    private final Map<UUID, Checkpoint> checkpoints = new LinkedHashMap<>();

    public CheckpointManager(CheckpointConfig config, HistoryManager history) {
        this.config = Objects.requireNonNull(config, "config");
        this.history = Objects.requireNonNull(history, "history");
    }

    public CheckpointConfig config() {
        return config;
    }

    /** The history this manager reads its cursors from. */
    public HistoryManager historyManager() {
        return history;
    }

    // ---------------------------------------------------------------- reading

    /**
     * The lowest anchor sequence among the player's checkpoints, below which
     * history is no longer needed; {@link Long#MAX_VALUE} if they have none.
     */
    @Override
    public long lowestRequiredSequenceFor(UUID player) {
        // Counts the player's checkpoints in every dimension and epoch. With none, the result is
        // Long.MAX_VALUE, so no sequence is held back for this player.
        return checkpoints.values().stream()
                .filter(checkpoint -> checkpoint.isOwnedBy(player))
                .mapToLong(checkpoint -> checkpoint.cursor().anchorSequence())
                .min()
                .orElse(Long.MAX_VALUE);
    }

    /**
     * Whether this checkpoint can still be restored in full.
     *
     * <p>Computed live rather than cached: it changes underneath the checkpoint
     * whenever history is trimmed.
     */
    public CheckpointAvailability availabilityOf(Checkpoint checkpoint) {
        // The checks run in order, and the first that fails decides. A checkpoint both pruned and
        // with written-off operations reports HISTORY_PRUNED.
        Objects.requireNonNull(checkpoint, "checkpoint");
        // Epoch first: pruning figures only mean something within the current epoch.
        if (!checkpoint.cursor().belongsTo(history.epoch())) {
            return CheckpointAvailability.FOREIGN_EPOCH;
        }
        // Only a pruned-through value above the anchor counts. With the anchor at 40, pruned
        // through 41 is HISTORY_PRUNED, while pruned through 40 goes on to the next check.
        if (history.prunedThrough(checkpoint.player()) > checkpoint.cursor().anchorSequence()) {
            return CheckpointAvailability.HISTORY_PRUNED;
        }
        if (!writtenOffAfter(checkpoint).isEmpty()) {
            return CheckpointAvailability.UNAVAILABLE;
        }
        return CheckpointAvailability.AVAILABLE;
    }

    /**
     * The owner's operations after the checkpoint, in its dimension, that were
     * invalidated rather than undone.
     */
    public List<Operation> writtenOffAfter(Checkpoint checkpoint) {
        // Only the owner's operations in the checkpoint's dimension count. Another player's
        // invalidated operations never make this checkpoint unavailable.
        return history.all().stream()
                .filter(checkpoint.cursor()::isAfter)
                .filter(operation -> operation.player().equals(checkpoint.player()))
                .filter(operation -> operation.dimension().equals(checkpoint.dimension()))
                .filter(operation -> operation.status() == OperationStatus.INVALIDATED)
                .toList();
    }

    // ---------------------------------------------------------------- writing

    /** Create a checkpoint at the newest operation in history, or at the beginning if there is none. */
    public CheckpointResult create(UUID player, DimensionRef dimension, String label, long now) {
        // A null anchor makes the private create fall back to the newest operation, or to the
        // start of the epoch.
        return create(player, dimension, label, now, null);
    }

    /**
     * Create a checkpoint at a specific operation rather than at the newest. The
     * operation must belong to the player.
     */
    public CheckpointResult createAt(UUID player, DimensionRef dimension, String label, long now,
                                     Operation anchor) {
        // A null anchor skips the ownership check and means the same as create.
        if (anchor != null && !anchor.player().equals(player)) {
            return notOwner(anchor);
        }
        return create(player, dimension, label, now, anchor);
    }

    /**
     * The name given to a checkpoint made without one: the lowest free number
     * among the player's own checkpoints.
     */
    public String defaultLabelFor(UUID player) {
        Objects.requireNonNull(player, "player");
        List<Checkpoint> owned = of(player);
        // Tries numbers 1 to size + 1. Names "Memory 1" and "Memory 3" give "Memory 2", and with
        // none taken the result is "Memory 1".
        for (int number = 1; number <= owned.size() + 1; number++) {
            String candidate = DEFAULT_LABEL + " " + number;
            // Derived from the player's own checkpoints rather than counted, because
            // a counter here would not reuse the number of one that was deleted.
            if (owned.stream().noneMatch(existing -> existing.label().equals(candidate))) {
                return candidate;
            }
        }
        // Unreachable: the player's checkpoints can take at most size of the size + 1 names.
        return DEFAULT_LABEL + " " + (owned.size() + 1);
    }

    /**
     * Creates a checkpoint after {@code anchor}, or after the newest operation in
     * history when there is none, evicting the oldest unprotected checkpoint if
     * the player is at the limit.
     */
    private CheckpointResult create(UUID player, DimensionRef dimension, String label, long now,
                                    Operation anchor) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(dimension, "dimension");

        // The default name is validated like any other. A maxLabelLength below 9 refuses "Memory
        // 10".
        String named = (label == null || label.isBlank()) ? defaultLabelFor(player) : label;
        // The label is checked before makeRoomFor, so a bad name never evicts anything.
        Optional<CheckpointResult.Refused> badLabel = validateLabel(named);
        if (badLabel.isPresent()) {
            return badLabel.get();
        }

        // Checked before anything is evicted: a checkpoint that cannot be created
        // must not cost the player an existing one.
        Optional<CheckpointResult.Refused> full = makeRoomFor(player);
        if (full.isPresent()) {
            return full.get();
        }

        // An explicit anchor wins over the newest operation. With an empty history, the cursor is
        // the start of the current epoch.
        HistoryCursor cursor = Optional.ofNullable(anchor)
                .or(history::latest)
                .map(operation -> HistoryCursor.after(history.epoch(), operation, now))
                .orElseGet(() -> HistoryCursor.beginning(history.epoch(), now));

        // The stored label is stripped, matching the stripped length checked above. A new
        // checkpoint always starts unprotected.
        Checkpoint checkpoint = new Checkpoint(
                UUID.randomUUID(), player, dimension, now, cursor, named.strip(), false);
        checkpoints.put(checkpoint.id(), checkpoint);
        MementoLog.operation("memory {} created for {} at {}",
                checkpoint.label(), player, cursor);
        return new CheckpointResult.Ok(checkpoint);
    }

    public CheckpointResult rename(UUID requester, UUID checkpointId, String label) {
        Optional<CheckpointResult.Refused> badLabel = validateLabel(label);
        if (badLabel.isPresent()) {
            return badLabel.get();
        }
        // The label is validated, then stored stripped. Owner, cursor and protection are
        // unchanged.
        return update(requester, checkpointId, checkpoint -> checkpoint.withLabel(label.strip()));
    }

    public CheckpointResult setProtected(UUID requester, UUID checkpointId, boolean value) {
        return update(requester, checkpointId, checkpoint -> checkpoint.withProtection(value));
    }

    public CheckpointResult delete(UUID requester, UUID checkpointId) {
        Checkpoint checkpoint = checkpoints.get(checkpointId);
        if (checkpoint == null) {
            return unknown(checkpointId);
        }
        // Ownership is checked before protection, so another player's protected checkpoint reports
        // NOT_OWNER.
        if (!checkpoint.isOwnedBy(requester)) {
            return notOwner(checkpoint);
        }
        // A protected checkpoint has to be unprotected before it can be deleted.
        if (checkpoint.isProtected()) {
            return new CheckpointResult.Refused(CheckpointRefusal.PROTECTED,
                    "checkpoint " + checkpoint.label()
                            + " is protected; unprotect it first");
        }
        // Once removed, the checkpoint no longer lowers lowestRequiredSequenceFor for its owner.
        checkpoints.remove(checkpointId);
        MementoLog.operation("memory {} deleted", checkpoint.label());
        return new CheckpointResult.Ok(checkpoint);
    }

    // ---------------------------------------------------------------- queries

    public Optional<Checkpoint> find(UUID checkpointId) {
        return Optional.ofNullable(checkpoints.get(checkpointId));
    }

    public List<Checkpoint> of(UUID player) {
        // Newest first by creation time. Equal times keep insertion order, because the sort is
        // stable.
        return checkpoints.values().stream()
                .filter(checkpoint -> checkpoint.isOwnedBy(player))
                .sorted(Comparator.comparingLong(Checkpoint::createdAt).reversed())
                .toList();
    }

    public List<Checkpoint> all() {
        // A snapshot in insertion order; later changes to the manager do not show in it.
        return List.copyOf(checkpoints.values());
    }

    public int size() {
        return checkpoints.size();
    }

    // ---------------------------------------------------------------- loading

    /** Replace all checkpoints with the loaded ones. */
    public void restore(Collection<Checkpoint> loaded) {
        Objects.requireNonNull(loaded, "loaded");
        // Clearing first means an empty collection removes every checkpoint. For a duplicate id
        // the last one wins. Loaded checkpoints are not checked against the limit or the label
        // rules.
        checkpoints.clear();
        for (Checkpoint checkpoint : loaded) {
            checkpoints.put(checkpoint.id(), checkpoint);
        }
    }

    // ---------------------------------------------------------------- planning

    /**
     * The undoable operations a restore of this checkpoint would reverse, newest
     * first.
     */
    public List<Operation> operationsAfter(Checkpoint checkpoint) {
        List<Operation> after = new ArrayList<>();
        for (Operation operation : history.all()) {
            if (!checkpoint.cursor().isAfter(operation)) {
                continue;
            }
            // Unlike writtenOffAfter, operations that cannot be undone are skipped here rather
            // than reported.
            if (!operation.player().equals(checkpoint.player())
                    || !operation.dimension().equals(checkpoint.dimension())
                    || !operation.isUndoable()) {
                continue;
            }
            after.add(operation);
        }
        // Descending sequence, so later operations come before the earlier ones they followed.
        after.sort(Comparator.comparingLong(Operation::sequence).reversed());
        return List.copyOf(after);
    }

    // ---------------------------------------------------------------- internals

    private CheckpointResult update(UUID requester, UUID checkpointId,
                                    UnaryOperator<Checkpoint> change) {
        Checkpoint checkpoint = checkpoints.get(checkpointId);
        if (checkpoint == null) {
            return unknown(checkpointId);
        }
        if (!checkpoint.isOwnedBy(requester)) {
            return notOwner(checkpoint);
        }
        // The result is stored under the original id, whatever id the changed copy carries.
        Checkpoint updated = change.apply(checkpoint);
        checkpoints.put(checkpointId, updated);
        return new CheckpointResult.Ok(updated);
    }

    /**
     * Frees a slot by evicting the player's oldest unprotected checkpoint.
     * Protected ones are never chosen; if every slot is protected, there is no
     * room and the player is refused rather than having something taken.
     */
    private Optional<CheckpointResult.Refused> makeRoomFor(UUID player) {
        List<Checkpoint> owned = of(player);
        // Frees at most one slot per call, so a player already above the limit stays above it.
        if (owned.size() < config.checkpointLimit()) {
            return Optional.empty();
        }
        // Chooses the oldest by creation time among this player's unprotected checkpoints. Other
        // players' checkpoints are never touched.
        Optional<Checkpoint> evictable = owned.stream()
                .filter(checkpoint -> !checkpoint.isProtected())
                .min(Comparator.comparingLong(Checkpoint::createdAt));
        if (evictable.isEmpty()) {
            return Optional.of(new CheckpointResult.Refused(CheckpointRefusal.LIMIT_REACHED,
                    "all " + owned.size() + " of your checkpoints are protected; delete one first"));
        }
        checkpoints.remove(evictable.get().id());
        MementoLog.operation("memory {} dropped to stay within the limit of {}",
                evictable.get().label(), config.checkpointLimit());
        return Optional.empty();
    }

    private Optional<CheckpointResult.Refused> validateLabel(String label) {
        if (label == null || label.isBlank()) {
            return Optional.of(new CheckpointResult.Refused(CheckpointRefusal.INVALID_LABEL,
                    "a checkpoint needs a name"));
        }
        // Length is measured after stripping, so surrounding spaces do not count. It is counted in
        // UTF-16 chars.
        if (label.strip().length() > config.maxLabelLength()) {
            return Optional.of(new CheckpointResult.Refused(CheckpointRefusal.INVALID_LABEL,
                    "that name is longer than " + config.maxLabelLength() + " characters"));
        }
        return Optional.empty();
    }

    private static CheckpointResult.Refused unknown(UUID checkpointId) {
        // Only the first eight characters of the id are shown.
        return new CheckpointResult.Refused(CheckpointRefusal.UNKNOWN_CHECKPOINT,
                "there is no checkpoint " + checkpointId.toString().substring(0, 8));
    }

    private static CheckpointResult.Refused notOwner(Operation operation) {
        return new CheckpointResult.Refused(CheckpointRefusal.NOT_OWNER,
                "operation " + operation.label() + " belongs to another player");
    }

    private static CheckpointResult.Refused notOwner(Checkpoint checkpoint) {
        return new CheckpointResult.Refused(CheckpointRefusal.NOT_OWNER,
                "checkpoint " + checkpoint.label() + " belongs to another player");
    }
}
