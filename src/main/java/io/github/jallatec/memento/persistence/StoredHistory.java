/*
 * Holds one persistable history snapshot and checks it when built: the canonical constructor
 * rejects null parts and a next sequence below 1, and copies every collection. The shorter
 * constructors supply a fresh epoch, no pruning and a next sequence one above the highest
 * operation sequence.
 */
package io.github.jallatec.memento.persistence;

import io.github.jallatec.memento.checkpoint.Checkpoint;
import io.github.jallatec.memento.history.HistoryEpoch;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.RestoreEntry;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The persistable protection history: operations, restore journal entries, explicit checkpoints, the history
 * epoch, the next sequence number and per-player pruning boundaries.
 */
public record StoredHistory(
        List<Operation> operations,
        List<RestoreEntry> journal,
        List<Checkpoint> checkpoints,
        HistoryEpoch epoch,
        long nextSequence,
        Map<UUID, Long> prunedThrough
) {

    /**
     * Built once when the class loads, so every use of EMPTY shares the same fresh epoch.
     */
    public static final StoredHistory EMPTY = new StoredHistory(
            List.of(), List.of(), List.of(), HistoryEpoch.fresh(), 1L, Map.of());

    public StoredHistory {
        Objects.requireNonNull(operations, "operations");
        Objects.requireNonNull(journal, "journal");
        Objects.requireNonNull(checkpoints, "checkpoints");
        Objects.requireNonNull(epoch, "epoch");
        Objects.requireNonNull(prunedThrough, "prunedThrough");
        // The unmodifiable copies also reject null elements, keys and values, and later changes to
        // the caller's collections do not reach the record.
        operations = List.copyOf(operations);
        journal = List.copyOf(journal);
        checkpoints = List.copyOf(checkpoints);
        prunedThrough = Map.copyOf(prunedThrough);
        // decode raises nextSequence above every decoded operation, so decoded snapshots pass this
        // check.
        if (nextSequence < 1L) {
            throw new IllegalArgumentException("nextSequence must be >= 1");
        }
    }

    /**
     * Convenience constructor with a fresh epoch and no pruning boundaries.
     */
    public StoredHistory(List<Operation> operations, List<RestoreEntry> journal, List<Checkpoint> checkpoints) {
        this(operations, journal, checkpoints, HistoryEpoch.fresh(), nextAfter(operations), Map.of());
    }

    /**
     * Convenience constructor without checkpoints.
     */
    public StoredHistory(List<Operation> operations, List<RestoreEntry> journal) {
        this(operations, journal, List.of());
    }

    /**
     * The epoch, next sequence and pruning boundaries are ignored, so a snapshot with only pruning
     * records still counts as empty.
     */
    public boolean isEmpty() {
        return operations.isEmpty() && journal.isEmpty() && checkpoints.isEmpty();
    }

    private static long nextAfter(List<Operation> operations) {
        // Example: sequences 3 and 7 give 8, and no operations give 1.
        return operations.stream().mapToLong(Operation::sequence).max().orElse(0L) + 1L;
    }
}
