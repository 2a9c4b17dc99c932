/*
 * Converts a StoredHistory to a list of tab-separated text lines and back. encode writes a header
 * holding the format version, then one epoch record and one pruning record per player, then each
 * operation record directly followed by its change records, then the restore journal and the
 * checkpoints. decode reads the lines in order and keeps the current operation as an
 * OperationHeader while it gathers the change records that follow it, so a change record belongs
 * to whichever operation record came before it. The readers choose field counts and offsets by
 * header version and fill in defaults for fields that older versions lack. Any parse or
 * constructor failure becomes a HistoryFormatException that carries the one-based line number.
 */
package io.github.jallatec.memento.persistence;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.BoundingBox;
import io.github.jallatec.memento.api.ChangeCause;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.GameMode;
import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.checkpoint.Checkpoint;
import io.github.jallatec.memento.history.Change;
import io.github.jallatec.memento.history.ChangeRestoreState;
import io.github.jallatec.memento.history.HistoryCursor;
import io.github.jallatec.memento.history.HistoryEpoch;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.OperationStatus;
import io.github.jallatec.memento.history.OperationType;
import io.github.jallatec.memento.history.ResourceDelta;
import io.github.jallatec.memento.history.RestoreEntry;
import io.github.jallatec.memento.history.RestoreEntryKind;
import io.github.jallatec.memento.history.RestoreState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Translates a {@link StoredHistory} to and from a plain line format.
 *
 * <p>Every line begins with a type tag and fields are tab separated. Damaged input fails loudly instead of
 * silently dropping records. Versions 1 to {@link #FORMAT_VERSION} remain decodable.
 */
public final class HistoryCodec {

    /**
     * Header magic identifying a MEMENTO history snapshot.
     */
    public static final String MAGIC = "MEMENTO";

    /**
     * Format version this codec writes. The codec decodes every supported version up to this one.
     */
    public static final int FORMAT_VERSION = 8;

    /**
     * Fields are split on this exact tab; only labels go through sanitise, so only they are kept
     * from adding one.
     */
    private static final String SEPARATOR = "\t";

    private static final String OPERATION_TAG = "O";

    private static final String CHANGE_TAG = "C";

    private static final String RESTORE_TAG = "R";

    /**
     * Written for a null source player or checkpoint anchor, and for an item side that was
     * accounted but is empty.
     */
    private static final String ABSENT = "-";

    private static final String CHECKPOINT_TAG = "K";

    private static final String EPOCH_TAG = "H";

    /**
     * A pruning record maps a player to a pruned-through sequence; decode keeps these only for
     * version 7 and later.
     */
    private static final String PRUNED_TAG = "X";

    /**
     * Exact field counts record by record. Anything else is a truncated or corrupt line.
     */
    private static final int EPOCH_FIELDS = 3;

    private static final int PRUNED_FIELDS = 3;

    /**
     * Version 1 operations have no sequence, restore state or game mode fields.
     */
    private static final int OPERATION_FIELDS_V1 = 15;

    /**
     * Versions 2 and 3 add restore state and game mode after the status.
     */
    private static final int OPERATION_FIELDS_V2 = 17;

    /**
     * Versions 4 to 7 add the sequence right after the id.
     */
    private static final int OPERATION_FIELDS_V4 = 18;

    /**
     * Version 8 appends the resource-uncertain flag.
     */
    private static final int OPERATION_FIELDS_V8 = 19;

    /**
     * Checkpoints before version 7 have no cursor epoch field.
     */
    private static final int CHECKPOINT_FIELDS_V6 = 10;

    /**
     * Version 7 appends the cursor epoch id as the last field.
     */
    private static final int CHECKPOINT_FIELDS_V7 = 11;

    /**
     * Changes up to version 4 carry no resource fields.
     */
    private static final int CHANGE_FIELDS_V4 = 9;

    /**
     * Version 5 adds the consumed and produced item fields.
     */
    private static final int CHANGE_FIELDS_V5 = 11;

    /**
     * Version 6 appends the per-change restore state.
     */
    private static final int CHANGE_FIELDS_V6 = 12;

    /**
     * Marks an item field whose resources were not accounted for. Never a count.
     */
    private static final String UNACCOUNTED = "?";

    /**
     * Restore records before version 3 have no skipped-block count.
     */
    private static final int RESTORE_FIELDS_V2 = 7;

    /**
     * Version 3 appends blocksSkipped as the last field.
     */
    private static final int RESTORE_FIELDS_V3 = 8;

    /**
     * Serialises a history snapshot to lines.
     *
     * @param history the snapshot to serialise
     * @return the encoded lines, header first
     */
    public List<String> encode(StoredHistory history) {
        List<String> lines = new ArrayList<>();
        lines.add(MAGIC + SEPARATOR + FORMAT_VERSION);
        // The stored next sequence is only a floor: decode still raises it above every decoded
        // operation's sequence.
        lines.add(String.join(SEPARATOR, EPOCH_TAG, history.epoch().worldHistoryId().toString(),
                Long.toString(history.nextSequence())));
        history.prunedThrough().forEach((player, sequence) -> lines.add(String.join(SEPARATOR, PRUNED_TAG,
                player.toString(), Long.toString(sequence))));
        for (Operation operation : history.operations()) {
            lines.add(encodeOperation(operation));
            // Change lines must come straight after their operation line, because decode attaches
            // each one to the latest operation record; stateOf supplies the restore state written
            // as the last field.
            for (Change change : operation.changes()) {
                lines.add(encodeChange(change, operation.stateOf(change)));
            }
        }
        for (RestoreEntry entry : history.journal()) {
            lines.add(encodeRestoreEntry(entry));
        }
        for (Checkpoint checkpoint : history.checkpoints()) {
            lines.add(encodeCheckpoint(checkpoint));
        }
        return lines;
    }

    /**
     * Reconstructs a history snapshot from previously encoded lines.
     *
     * @param lines the lines read from storage, header first
     * @return the decoded snapshot
     *
     * @throws HistoryFormatException if the header is unsupported or any line is malformed; the snapshot is
     *         never partially returned
     */
    public StoredHistory decode(List<String> lines) throws HistoryFormatException {
        // An empty list is returned as EMPTY without a header check, but a list holding only a
        // blank line fails in readHeader.
        if (lines.isEmpty()) {
            return StoredHistory.EMPTY;
        }
        int version = readHeader(lines.getFirst());
        List<Operation> operations = new ArrayList<>();
        List<RestoreEntry> journal = new ArrayList<>();
        List<Checkpoint> checkpoints = new ArrayList<>();
        Map<UUID, Long> prunedThrough = new LinkedHashMap<>();
        // These defaults stay if no epoch record appears; each epoch record replaces the values
        // set before it.
        HistoryEpoch epoch = HistoryEpoch.fresh();
        long nextSequence = 1L;
        // The operation whose change records are still being gathered; its states are keyed by
        // position, so a second change at the same position replaces the first one's state.
        OperationHeader pending = null;
        List<Change> pendingChanges = new ArrayList<>();
        Map<BlockPosition, ChangeRestoreState> pendingStates = new LinkedHashMap<>();
        // Pre-incremented for each operation record, so files older than version 4 number their
        // operations 1, 2, 3 in file order.
        long fallbackSequence = 0L;
        for (int index = 1; index < lines.size(); index++) {
            String line = lines.get(index);
            // Blank lines after the header are skipped rather than rejected.
            if (line.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields; without it, a version 7 operation with an
            // empty label would end in a tab, split into 17 fields instead of 18 and fail the
            // count check.
            String[] fields = line.split(SEPARATOR, -1);
            int lineNumber = index + 1;
            switch (fields[0]) {
                case OPERATION_TAG -> {
                    // A new operation record closes the previous one, and fresh collections are
                    // made because build received the old ones.
                    if (pending != null) {
                        operations.add(pending.build(pendingChanges, pendingStates));
                        pendingChanges = new ArrayList<>();
                        pendingStates = new LinkedHashMap<>();
                    }
                    pending = readOperation(fields, version, ++fallbackSequence, lineNumber);
                }
                case CHANGE_TAG -> {
                    if (pending == null) {
                        throw new HistoryFormatException("change before any operation on line " + lineNumber);
                    }
                    StoredChange stored = readChange(fields, version, pending.id(), lineNumber);
                    pendingChanges.add(stored.change());
                    if (stored.state() != null) {
                        pendingStates.put(stored.change().position(), stored.state());
                    }
                }
                case RESTORE_TAG -> journal.add(readRestoreEntry(fields, version, lineNumber));
                // Checkpoints get the epoch as decoded so far; before version 7 that becomes their
                // cursor epoch, so an epoch record placed after them does not reach them.
                case CHECKPOINT_TAG -> checkpoints.add(readCheckpoint(fields, version, epoch, lineNumber));
                case EPOCH_TAG -> {
                    require(fields.length == EPOCH_FIELDS, "epoch record needs " + EPOCH_FIELDS
                            + " fields, found " + fields.length + " on line " + lineNumber);
                    epoch = new HistoryEpoch(parseUuid(fields[1], "world history id", lineNumber));
                    nextSequence = parseLong(fields[2], "next sequence", lineNumber);
                }
                case PRUNED_TAG -> {
                    require(fields.length == PRUNED_FIELDS, "pruning record needs " + PRUNED_FIELDS
                            + " fields, found " + fields.length + " on line " + lineNumber);
                    prunedThrough.put(parseUuid(fields[1], "player", lineNumber),
                            parseLong(fields[2], "pruned through", lineNumber));
                }
                // Unknown tags fail the whole decode rather than being dropped.
                default -> throw new HistoryFormatException("unknown record type '" + fields[0]
                        + "' on line " + lineNumber);
            }
        }
        // The last operation has no following operation record to close it, so it is built here.
        if (pending != null) {
            operations.add(pending.build(pendingChanges, pendingStates));
        }
        // Example: an epoch record with next sequence 5 and an operation with sequence 9 give 10,
        // so a new operation never reuses a decoded sequence.
        for (Operation operation : operations) {
            nextSequence = Math.max(nextSequence, operation.sequence() + 1L);
        }
        // Before version 7, any pruning records that were read are discarded and replaced by the
        // inferred map.
        if (version < 7) {
            prunedThrough = inferPruning(operations, checkpoints);
        }
        return new StoredHistory(operations, journal, checkpoints, epoch, nextSequence, prunedThrough);
    }

    private static int readHeader(String line) throws HistoryFormatException {
        String[] fields = line.split(SEPARATOR, -1);
        // The header must be exactly the magic and a version, with no further fields.
        if (fields.length != 2 || !MAGIC.equals(fields[0])) {
            throw new HistoryFormatException("not a MEMENTO history file");
        }
        int version = parseInt(fields[1], "format version", 1);
        // Rejects zero, negative versions and anything newer than this codec writes.
        if (version < 1 || version > FORMAT_VERSION) {
            throw new HistoryFormatException("history was written by format version " + version
                    + ", this build understands 1.." + FORMAT_VERSION);
        }
        return version;
    }

    private static String encodeOperation(Operation operation) {
        BoundingBox box = operation.boundingBox();
        // The order must match readOperation's version 8 offsets: tag, id, sequence, player,
        // dimension, type, status, restore state, game mode, start, end, six box coordinates,
        // label and flag, which makes 19 fields.
        return String.join(SEPARATOR, OPERATION_TAG,
                operation.id().toString(),
                Long.toString(operation.sequence()),
                operation.player().toString(),
                operation.dimension().id(),
                operation.type().name(),
                operation.status().name(),
                operation.restoreState().name(),
                operation.gameMode().name(),
                Long.toString(operation.startedAt()),
                Long.toString(operation.endedAt()),
                Integer.toString(box.min().x()),
                Integer.toString(box.min().y()),
                Integer.toString(box.min().z()),
                Integer.toString(box.max().x()),
                Integer.toString(box.max().y()),
                Integer.toString(box.max().z()),
                sanitise(operation.label()),
                Boolean.toString(operation.isResourceUncertain()));
    }

    private static String encodeChange(Change change, ChangeRestoreState state) {
        // Twelve fields in the CHANGE_FIELDS_V6 layout; the state is written by name, so it must
        // not be null here.
        return String.join(SEPARATOR, CHANGE_TAG,
                Integer.toString(change.position().x()),
                Integer.toString(change.position().y()),
                Integer.toString(change.position().z()),
                change.before().descriptor(),
                change.after().descriptor(),
                change.sourcePlayer() == null ? ABSENT : change.sourcePlayer().toString(),
                change.cause().name(),
                Long.toString(change.timestamp()),
                encodeItems(change.delta(), change.delta().consumed()),
                encodeItems(change.delta(), change.delta().produced()),
                state.name());
    }

    /**
     * Renders one side's item resources, keeping the three outcomes visibly apart: lossless ({@code -}),
     * measured ({@code item*count;...}), and unaccounted ({@code ?}). Unknown never looks like lossless.
     */
    private static String encodeItems(ResourceDelta delta, List<ItemStackSnapshot> items) {
        // Checked first, so an unaccounted delta writes "?" on both sides even if its lists hold
        // items.
        if (!delta.accounted()) {
            return UNACCOUNTED;
        }
        // An accounted side with no items is written as "-", so it stays distinct from "?".
        if (items.isEmpty()) {
            return ABSENT;
        }
        StringBuilder encoded = new StringBuilder();
        for (ItemStackSnapshot item : items) {
            if (!encoded.isEmpty()) {
                encoded.append(';');
            }
            // Example: a stack of 3 of "stone" and a stack of 1 of "dirt" encode as
            // "stone*3;dirt*1".
            encoded.append(item.itemId()).append('*').append(item.count());
        }
        return encoded.toString();
    }

    /**
     * @throws HistoryFormatException for a malformed entry
     */
    private static List<ItemStackSnapshot> readItems(String field, int lineNumber) throws HistoryFormatException {
        // Only "-" gives an empty list; readDelta has already turned "?" into an unknown delta
        // before this is called.
        if (ABSENT.equals(field)) {
            return List.of();
        }
        List<ItemStackSnapshot> items = new ArrayList<>();
        // The -1 limit keeps empty entries, so a trailing ";" or an empty field produces an entry
        // with no '*' and fails.
        for (String entry : field.split(";", -1)) {
            // The count follows the last '*'.
            int star = entry.lastIndexOf('*');
            if (star < 0) {
                throw new HistoryFormatException("bad item entry '" + entry + "' on line " + lineNumber);
            }
            // Rejections from the ItemStackSnapshot constructor are rethrown with the entry and
            // line number.
            try {
                items.add(new ItemStackSnapshot(entry.substring(0, star),
                        parseInt(entry.substring(star + 1), "item count", lineNumber)));
            } catch (IllegalArgumentException exception) {
                throw new HistoryFormatException("bad item entry '" + entry + "' on line " + lineNumber, exception);
            }
        }
        return items;
    }

    private static String encodeRestoreEntry(RestoreEntry entry) {
        // Eight fields in the RESTORE_FIELDS_V3 layout.
        return String.join(SEPARATOR, RESTORE_TAG,
                entry.id().toString(),
                entry.kind().name(),
                entry.operationId().toString(),
                entry.requester().toString(),
                Long.toString(entry.timestamp()),
                Integer.toString(entry.blocksRestored()),
                Integer.toString(entry.blocksSkipped()));
    }

    /**
     * Pairs a decoded change with its restore state, which is null for files before version 6.
     */
    private record StoredChange(Change change, ChangeRestoreState state) {

    }

    private static OperationHeader readOperation(String[] fields, int version, long fallbackSequence, int lineNumber)
            throws HistoryFormatException {
        // Each version must match its field count exactly, so a truncated or padded line fails
        // here before any offsets are used.
        int expected = switch (version) {
            case 1 -> OPERATION_FIELDS_V1;
            case 2, 3 -> OPERATION_FIELDS_V2;
            case 4, 5, 6, 7 -> OPERATION_FIELDS_V4;
            default -> OPERATION_FIELDS_V8;
        };
        require(fields.length == expected, "operation record needs " + expected
                + " fields, found " + fields.length + " on line " + lineNumber);
        // withSequence moves the fields after the id one place right from version 4 on;
        // withoutRestoreFields moves the fields after the status two places left in version 1;
        // tail combines both. Example: startedAt is at 8 + tail, which is 6 in version 1, 8 in
        // versions 2 and 3, and 9 from version 4.
        int withSequence = version >= 4 ? 1 : 0;
        int withoutRestoreFields = version == 1 ? -2 : 0;
        int tail = withSequence + withoutRestoreFields;
        long sequence = version >= 4 ? parseLong(fields[2], "sequence", lineNumber) : fallbackSequence;
        // Version 1 operations default to PRESENT and UNKNOWN because those fields did not exist
        // yet.
        RestoreState restoreState = version == 1
                ? RestoreState.PRESENT
                : parseEnum(RestoreState.class, fields[6 + withSequence], "restore state", lineNumber);
        GameMode gameMode = version == 1
                ? GameMode.UNKNOWN
                : parseEnum(GameMode.class, fields[7 + withSequence], "game mode", lineNumber);
        BoundingBox box = new BoundingBox(
                new BlockPosition(parseInt(fields[10 + tail], "minX", lineNumber),
                        parseInt(fields[11 + tail], "minY", lineNumber),
                        parseInt(fields[12 + tail], "minZ", lineNumber)),
                new BlockPosition(parseInt(fields[13 + tail], "maxX", lineNumber),
                        parseInt(fields[14 + tail], "maxY", lineNumber),
                        parseInt(fields[15 + tail], "maxZ", lineNumber)));
        // Boolean.parseBoolean reads any value other than "true", ignoring case, as false rather
        // than failing.
        boolean resourceUncertain = version >= 8 && Boolean.parseBoolean(fields[17 + tail]);
        // The label is taken as stored; sanitise already replaced tabs and line breaks with spaces
        // on write, so they do not come back.
        return new OperationHeader(
                parseUuid(fields[1], "operation id", lineNumber),
                sequence,
                parseUuid(fields[2 + withSequence], "player", lineNumber),
                new DimensionRef(fields[3 + withSequence]),
                parseEnum(OperationType.class, fields[4 + withSequence], "operation type", lineNumber),
                parseEnum(OperationStatus.class, fields[5 + withSequence], "status", lineNumber),
                gameMode,
                restoreState,
                parseLong(fields[8 + tail], "startedAt", lineNumber),
                parseLong(fields[9 + tail], "endedAt", lineNumber),
                box,
                fields[16 + tail],
                resourceUncertain
        );
    }

    private static String encodeCheckpoint(Checkpoint checkpoint) {
        HistoryCursor cursor = checkpoint.cursor();
        // Eleven fields in the CHECKPOINT_FIELDS_V7 layout, with the protection flag before the
        // label and the cursor epoch last.
        return String.join(SEPARATOR, CHECKPOINT_TAG,
                checkpoint.id().toString(),
                checkpoint.player().toString(),
                checkpoint.dimension().id(),
                Long.toString(checkpoint.createdAt()),
                cursor.anchorOperationId() == null ? ABSENT : cursor.anchorOperationId().toString(),
                Long.toString(cursor.anchorSequence()),
                Long.toString(cursor.createdAt()),
                Boolean.toString(checkpoint.protectedFromDeletion()),
                sanitise(checkpoint.label()),
                cursor.epochId().toString());
    }

    private static Checkpoint readCheckpoint(String[] fields, int version, HistoryEpoch epoch, int lineNumber)
            throws HistoryFormatException {
        int expected = version >= 7 ? CHECKPOINT_FIELDS_V7 : CHECKPOINT_FIELDS_V6;
        require(fields.length == expected, "checkpoint record needs " + expected
                + " fields, found " + fields.length + " on line " + lineNumber);
        // "-" means the cursor has no anchor operation.
        UUID anchor = ABSENT.equals(fields[5]) ? null : parseUuid(fields[5], "anchor operation", lineNumber);
        // Before version 7, the cursor epoch is the history epoch decoded so far.
        UUID epochId = version >= 7 ? parseUuid(fields[10], "cursor epoch", lineNumber) : epoch.worldHistoryId();
        // Constructor rejections, including null-argument failures, are rethrown as format errors
        // with the line number.
        try {
            return new Checkpoint(
                    parseUuid(fields[1], "checkpoint id", lineNumber),
                    parseUuid(fields[2], "player", lineNumber),
                    new DimensionRef(fields[3]),
                    parseLong(fields[4], "createdAt", lineNumber),
                    new HistoryCursor(epochId, anchor,
                            parseLong(fields[6], "anchor sequence", lineNumber),
                            parseLong(fields[7], "cursor createdAt", lineNumber)),
                    fields[9],
                    Boolean.parseBoolean(fields[8]));
        } catch (IllegalArgumentException | NullPointerException exception) {
            throw new HistoryFormatException("invalid checkpoint on line " + lineNumber, exception);
        }
    }

    private static StoredChange readChange(String[] fields, int version, UUID operationId, int lineNumber)
            throws HistoryFormatException {
        // Versions 1 to 4 share the nine-field layout.
        int expected = switch (version) {
            case 1, 2, 3, 4 -> CHANGE_FIELDS_V4;
            case 5 -> CHANGE_FIELDS_V5;
            default -> CHANGE_FIELDS_V6;
        };
        require(fields.length == expected, "change record needs " + expected
                + " fields, found " + fields.length + " on line " + lineNumber);
        BlockPosition position = new BlockPosition(
                parseInt(fields[1], "x", lineNumber),
                parseInt(fields[2], "y", lineNumber),
                parseInt(fields[3], "z", lineNumber));
        UUID player = ABSENT.equals(fields[6]) ? null : parseUuid(fields[6], "sourcePlayer", lineNumber);
        // Files before version 5 give every change an unknown delta.
        ResourceDelta delta = version >= 5
                ? readDelta(fields[9], fields[10], lineNumber)
                : ResourceDelta.UNKNOWN;
        // A null state means the change gets no entry in the operation's state map.
        ChangeRestoreState state = version >= 6
                ? parseEnum(ChangeRestoreState.class, fields[11], "change restore state", lineNumber)
                : null;
        try {
            return new StoredChange(new Change(
                    position,
                    BlockStateSnapshot.of(fields[4]),
                    BlockStateSnapshot.of(fields[5]),
                    player,
                    parseEnum(ChangeCause.class, fields[7], "cause", lineNumber),
                    parseLong(fields[8], "timestamp", lineNumber),
                    operationId,
                    delta), state);
        } catch (IllegalArgumentException exception) {
            throw new HistoryFormatException("invalid change on line " + lineNumber, exception);
        }
    }

    private static ResourceDelta readDelta(String consumed, String produced, int lineNumber)
            throws HistoryFormatException {
        // A "?" on either side makes the whole delta unknown, even if the other side lists items.
        if (UNACCOUNTED.equals(consumed) || UNACCOUNTED.equals(produced)) {
            return ResourceDelta.UNKNOWN;
        }
        // Both sides are parsed only when neither is "?", and the result is marked as accounted.
        return new ResourceDelta(readItems(consumed, lineNumber), readItems(produced, lineNumber), true);
    }

    private static RestoreEntry readRestoreEntry(String[] fields, int version, int lineNumber)
            throws HistoryFormatException {
        // Every version before 3 uses the seven-field layout.
        int expected = version < 3 ? RESTORE_FIELDS_V2 : RESTORE_FIELDS_V3;
        require(fields.length == expected, "restore record needs " + expected
                + " fields, found " + fields.length + " on line " + lineNumber);
        return new RestoreEntry(
                parseUuid(fields[1], "entry id", lineNumber),
                parseEnum(RestoreEntryKind.class, fields[2], "restore kind", lineNumber),
                parseUuid(fields[3], "operation id", lineNumber),
                parseUuid(fields[4], "requester", lineNumber),
                parseLong(fields[5], "timestamp", lineNumber),
                parseInt(fields[6], "blocksRestored", lineNumber),
                version < 3 ? 0 : parseInt(fields[7], "blocksSkipped", lineNumber));
    }

    /**
     * The reconstructible part of an operation, held until its changes have been read.
     */
    private record OperationHeader(
            UUID id,
            long sequence,
            UUID player,
            DimensionRef dimension,
            OperationType type,
            OperationStatus status,
            GameMode gameMode,
            RestoreState restoreState,
            long startedAt,
            long endedAt,
            BoundingBox boundingBox,
            String label,
            boolean resourceUncertain
    ) {

        /**
         * Called once per operation after all its change lines have been read; the caller then
         * starts new collections for the next operation.
         */
        Operation build(List<Change> changes, Map<BlockPosition, ChangeRestoreState> states)
                throws HistoryFormatException {
            // An operation record with no change lines after it fails the decode, so encode only
            // round-trips operations that have at least one change.
            if (changes.isEmpty()) {
                throw new HistoryFormatException("operation " + id + " has no changes");
            }
            Operation operation = Operation.restored(id, sequence, player, dimension, type,
                    gameMode, startedAt, endedAt, boundingBox, label, status, restoreState, changes, states);
            // The flag is not a parameter of Operation.restored, so it is applied afterwards.
            if (resourceUncertain) {
                operation.markResourceUncertain();
            }
            return operation;
        }
    }

    /**
     * Older files do not persist pruning. Infer the smallest valid retired boundary from the oldest operation
     * retained for each player; a surviving retained anchor also proves that an older segment lived earlier.
     */
    private static Map<UUID, Long> inferPruning(List<Operation> operations, List<Checkpoint> checkpoints) {
        // Example: if a player's oldest retained operation has sequence 4, that player is pruned
        // through 3.
        Map<UUID, Long> lowestRetained = new LinkedHashMap<>();
        for (Operation operation : operations) {
            lowestRetained.merge(operation.player(), operation.sequence(), Math::min);
        }
        Map<UUID, Long> inferred = new LinkedHashMap<>();
        lowestRetained.forEach((player, lowest) -> {
            // A lowest sequence of 1 means nothing earlier existed, so no boundary is recorded.
            if (lowest > 1L) {
                inferred.put(player, lowest - 1L);
            }
        });
        // Only players with no retained operations are considered; the largest nonzero anchor
        // sequence wins, so anchors 5 and 12 give 12.
        for (Checkpoint checkpoint : checkpoints) {
            if (!lowestRetained.containsKey(checkpoint.player())
                    && checkpoint.cursor().anchorSequence() != 0L) {
                inferred.merge(checkpoint.player(), checkpoint.cursor().anchorSequence(), Math::max);
            }
        }
        return inferred;
    }

    /**
     * Labels are free text and must not be able to corrupt the line structure.
     */
    private static String sanitise(String label) {
        // Replacing tabs, carriage returns and line feeds with spaces keeps the record on one line
        // with a fixed field count, at the cost of losing those characters.
        return label.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    private static void require(boolean condition, String message) throws HistoryFormatException {
        if (!condition) {
            throw new HistoryFormatException(message);
        }
    }

    /**
     * The parse helpers rethrow library failures as format errors that name the field, the raw
     * value and the line.
     */
    private static int parseInt(String value, String field, int lineNumber) throws HistoryFormatException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new HistoryFormatException("bad " + field + " '" + value + "' on line " + lineNumber, exception);
        }
    }

    private static long parseLong(String value, String field, int lineNumber) throws HistoryFormatException {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new HistoryFormatException("bad " + field + " '" + value + "' on line " + lineNumber, exception);
        }
    }

    private static UUID parseUuid(String value, String field, int lineNumber) throws HistoryFormatException {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new HistoryFormatException("bad " + field + " '" + value + "' on line " + lineNumber, exception);
        }
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, String field, int lineNumber)
            throws HistoryFormatException {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException exception) {
            throw new HistoryFormatException("bad " + field + " '" + value + "' on line " + lineNumber, exception);
        }
    }
}
