package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.config.RestoreConfig;
import io.github.jallatec.memento.history.Change;
import io.github.jallatec.memento.history.ChangeRestoreState;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.ResourceDelta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Judges a restore before anything is written.
 *
 * <p>The planner reads the world and decides, position by position and before a
 * single block changes, whether putting an operation back could destroy work it
 * should leave alone.</p>
 *
 * <p>A request can ask to remove a later change of its own, and smart-merge can be
 * switched off for the whole server; both have to allow it before such a position
 * is merged.</p>
 */
public final class RestorePlanner {

    /**
     * Net effect of all restorable changes at one position: the earliest before, the latest after,
     * and the sum of their deltas.
     */
    private record NetChange(
            BlockPosition position,
            BlockStateSnapshot before,
            BlockStateSnapshot after,
            ResourceDelta delta) {

        /** A change that nets out to the same state has nothing to put back. */
        boolean isNoOp() {
            // For example, stone to air and then air to stone at one position nets to stone to
            // stone; the position is dropped, and its summed delta with it.
            return before.equals(after);
        }
    }

    private final HistoryManager history;
    private final RestoreConfig config;

    public RestorePlanner(HistoryManager history) {
        // Uses the default configuration.
        this(history, RestoreConfig.DEFAULT);
    }

    public RestorePlanner(HistoryManager history, RestoreConfig config) {
        this.history = Objects.requireNonNull(history, "history");
        this.config = Objects.requireNonNull(config, "config");
    }

    public RestoreConfig config() {
        return config;
    }

    /**
     * Assesses a restore using {@link ItemLedger#NONE}.
     *
     * @see #plan(RestoreRequest, RestoreDirection, WorldStateReader, RestorePermission, ItemLedger)
     */
    public RestoreVerdict plan(RestoreRequest request, RestoreDirection direction,
                               WorldStateReader worldState, RestorePermission permission) {
        return plan(request, direction, worldState, permission, ItemLedger.NONE);
    }

    /**
     * Assesses a restore without a single write.
     *
     * <p>The {@code ledger} decides whether the net inventory movement of the planned
     * changes can be carried out; changes it cannot settle are held back, last first.</p>
     *
     * @param request    what the player asked for
     * @param direction  backwards to what was, or forwards to what it was undone into
     * @param worldState the current world; an unreadable position is never assumed safe
     * @param permission whether the requester may restore and modify the positions
     * @param ledger     whether the net inventory movement can be carried out at all
     * @return a plan of every change with its classification, or the reasons the restore
     *         is refused
     */
    public RestoreVerdict plan(RestoreRequest request, RestoreDirection direction,
                               WorldStateReader worldState, RestorePermission permission,
                               ItemLedger ledger) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(worldState, "reader");
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(ledger, "ledger");

        // An unknown id is refused before any other check, since nothing else can be judged
        // without the operation.
        Optional<Operation> found = history.find(request.operationId());
        if (found.isEmpty()) {
            return refused(List.of(SafetyIssue.general(SafetyIssueType.UNKNOWN_OPERATION,
                    "operation " + shortId(request.operationId()) + " is no longer in the history")));
        }
        Operation operation = found.get();

        // Request-level issues refuse the whole restore. Problems at a single position only hold
        // back that position.
        List<SafetyIssue> requestIssues = checkRequest(request, operation, direction, permission);
        if (!requestIssues.isEmpty()) {
            return refused(requestIssues);
        }

        List<PlannedChange> entries = new ArrayList<>();
        // Positions come in the order of their first recorded change.
        for (NetChange net : netChanges(operation)) {
            if (net.isNoOp() || !isCandidate(operation, net.position(), direction)) {
                continue; // nothing to put back, or not in a state this direction applies to
            }
            // Skipped entries stay in the list, so the plan can say why each position was held
            // back. A plan in which every entry is skipped is still returned as Planned.
            entries.add(classify(request, operation, net, direction, worldState, permission));
        }

        if (direction == RestoreDirection.UNDO) {
            // Undo runs its changes in reverse order.
            Collections.reverse(entries);
        }

        // This runs after the reversal, so "last" always means the entry that would be applied
        // last in the chosen direction. The list is changed in place before it goes into the plan.
        trimToWhatTheLedgerCanPayFor(operation, direction, entries, ledger);
        return new RestoreVerdict.Planned(new RestorePlan(operation.id(), direction, operation.dimension(), entries));
    }

    /** Undo answers to what is undoable, redo to what has been undone. */
    private static boolean isCandidate(Operation operation, BlockPosition position, RestoreDirection direction) {
        // The position's own restore state decides here. The operation's overall state is checked
        // separately in checkRequest.
        ChangeRestoreState state = operation.stateOf(position);
        return direction == RestoreDirection.UNDO ? state.isUndoable() : state.isRedoable();
    }

    private List<SafetyIssue> checkRequest(RestoreRequest request, Operation operation,
                                           RestoreDirection direction, RestorePermission permission) {
        List<SafetyIssue> issues = new ArrayList<>();
        if (operation.isOpen()) {
            issues.add(SafetyIssue.general(SafetyIssueType.OPERATION_NOT_FINISHED,
                    "operation " + shortId(operation.id()) + " is still in progress"));
            return issues; // nothing below can be trusted before the operation closes
        }
        // Issues are collected rather than returned early, so every reason after the open check is
        // reported together.
        if (direction == RestoreDirection.UNDO && !operation.isUndoable()) {
            issues.add(SafetyIssue.general(SafetyIssueType.ALREADY_UNDONE,
                    "operation " + shortId(operation.id()) + " cannot be undone in state "
                    + operation.status() + "/" + operation.restoreState()));
        }
        if (direction == RestoreDirection.REDO && !operation.isRedoable()) {
            issues.add(SafetyIssue.general(SafetyIssueType.NOT_UNDONE,
                    "operation " + shortId(operation.id()) + " cannot be redone in state "
                    + operation.status() + "/" + operation.restoreState()));
        }

        // Either the server setting or a per-player permission lets a requester reach another
        // player's operation. mayRestore below is still asked either way.
        boolean mayReachAcross = config.allowRestoringOtherPlayers()
                || permission.mayRestoreOthers(request.requester());
        if (!mayReachAcross && !operation.player().equals(request.requester())) {
            issues.add(SafetyIssue.general(SafetyIssueType.NOT_OWNER,
                    "operation " + shortId(operation.id()) + " belongs to another player"));
        }
        if (!permission.mayRestore(request.requester(), operation)) {
            issues.add(SafetyIssue.general(SafetyIssueType.PERMISSION_DENIED,
                    "the server refused this restore"));
        }
        // The dimension is compared only when configured. Reads and writes always use
        // operation.dimension(), never the requester's dimension.
        if (config.requireSameDimension() && !operation.dimension().equals(request.requesterDimension())) {
            issues.add(SafetyIssue.general(SafetyIssueType.WRONG_DIMENSION,
                    "the operation happened in " + operation.dimension()
                    + " but the request came from " + request.requesterDimension()));
        }
        if (operation.isResourceUncertain() && operation.movesItems()) {
            // An earlier restore was interrupted around the moment its items moved, so what
            // is owed cannot be proven and nothing is moved again.
            issues.add(SafetyIssue.general(SafetyIssueType.RESOURCE_CONFLICT,
                    "a restore of this operation was interrupted around the moment its items moved; "
                    + "MEMENTO cannot prove what it owes, and will not move them again"));
        }
        if (operation.awaitingReconciliation()) {
            issues.add(SafetyIssue.general(SafetyIssueType.RECOVERY_REQUIRED,
                    "a restore of this operation was interrupted; MEMENTO has not yet checked "
                    + "the world against what it recorded"));
        }
        // size() is checked before changes are collapsed per position, so an operation that nets
        // to a few positions can still be refused.
        if (operation.size() > config.maxRestoreSize()) {
            issues.add(SafetyIssue.general(SafetyIssueType.OPERATION_TOO_LARGE,
                    operation.size() + " changes exceed the limit of " + config.maxRestoreSize()));
        }
        return issues;
    }

    private PlannedChange classify(RestoreRequest request, Operation operation, NetChange net,
                                   RestoreDirection direction, WorldStateReader reader, RestorePermission permission) {
        // Example: undoing stone to air expects air now and targets stone, while redoing it
        // expects stone and targets air.
        BlockPosition position = net.position();
        // What the position should hold now, and what it is to hold after the restore.
        BlockStateSnapshot expected = direction == RestoreDirection.UNDO ? net.after() : net.before();
        BlockStateSnapshot target = direction == RestoreDirection.UNDO ? net.before() : net.after();

        // An unreadable position is held back rather than assumed safe.
        Optional<BlockStateSnapshot> currentRead = reader.readState(operation.dimension(), position);
        if (currentRead.isEmpty()) {
            return PlannedChange.skipped(position, expected, target, ConflictState.MISSING,
                    "the world could not be read here, so nothing about it is assumed");
        }
        BlockStateSnapshot current = currentRead.get();

        // This is checked before protection and block entities, so a position already holding its
        // target is reported SAFE without a write, even where changes are refused.
        if (current.equals(target)) {
            return PlannedChange.skipped(position, expected, target, ConflictState.SAFE,
                    "already holds " + target.descriptor() + ", so there is nothing to write");
        }
        // Permission is asked per position, so a protected position is skipped without refusing
        // the rest.
        if (!permission.mayModify(request.requester(), operation.dimension(), position)) {
            return PlannedChange.skipped(position, expected, target, ConflictState.PROTECTED,
                    "the server refuses changes at this position");
        }
        if (reader.holdsBlockEntity(operation.dimension(), position)) {
            // Block entity contents are not part of the state snapshot, so writing over
            // them would lose what they held.
            return PlannedChange.skipped(position, expected, target, ConflictState.UNKNOWN,
                    "a block entity is here and its contents were never recorded, so they could not be put back");
        }

        if (current.equals(expected)) {
            // Nothing touched this since it was recorded; it is safe as long as the items
            // it moved are known.
            ResourceMovement movement = movementFor(net, direction);
            if (!movement.provable()) {
                return PlannedChange.skipped(position, expected, target, ConflictState.RESOURCE_CONFLICT,
                        "MEMENTO never recorded what items this change moved, so moving them back cannot be proven");
            }
            // Only safe and merged entries carry a delta into the ledger total.
            return PlannedChange.safe(position, expected, target, net.delta());
        }

        // Something else is here: find out who changed it since.
        return classifyDivergence(request, operation, position, expected, target, current, direction, net);
    }

    private PlannedChange classifyDivergence(RestoreRequest request, Operation operation, BlockPosition position,
                                             BlockStateSnapshot expected, BlockStateSnapshot target,
                                             BlockStateSnapshot current, RestoreDirection direction, NetChange net) {
        // The recorded changes at this position after the operation. An empty list means the world
        // moved without any record explaining it.
        List<Change> later = history.changesAfter(operation, position);
        if (later.isEmpty()) {
            // The world changed without any recorded change explaining it.
            return PlannedChange.skipped(position, expected, target, ConflictState.UNKNOWN,
                    "expected " + expected.descriptor() + " but found " + current.descriptor()
                    + ", and nothing in the history explains the difference");
        }

        UUID owner = operation.player();
        for (Change laterChange : later) {
            // A null source counts as somebody else, so an unattributed later change always blocks
            // a merge.
            if (laterChange.sourcePlayer() == null || !laterChange.sourcePlayer().equals(owner)) {
                // Another player's (or an unattributed) later change is never overwritten.
                return PlannedChange.skipped(position, expected, target, ConflictState.MODIFIED_OTHER,
                        "changed since by somebody else, and their work is not MEMENTO to undo");
            }
        }

        // Every later change is this player's own; removing it needs both the server
        // setting and the request to allow it.
        if (!config.allowSmartMerge()) {
            return PlannedChange.skipped(position, expected, target, ConflictState.MODIFIED_SELF,
                    "you changed this to " + current.descriptor() + " later, and removing your own later work "
                    + "is switched off on this server");
        }
        if (!request.revertLaterOwnChanges()) {
            return PlannedChange.skipped(position, expected, target, ConflictState.MODIFIED_SELF,
                    "you changed this to " + current.descriptor() + " later; restoring " + target.descriptor()
                    + " here would remove that, so it was left alone");
        }

        // The merge removes what the later changes left here; a block they do not account for is
        // not theirs to remove.
        if (!later.getLast().after().equals(current)) {
            return PlannedChange.skipped(position, expected, target, ConflictState.UNKNOWN,
                    "expected " + later.getLast().after().descriptor() + " but found " + current.descriptor()
                    + ", and nothing in the history explains the difference");
        }

        // Combines the operation's delta with every later delta, inverting the later ones for
        // redo.
        ResourceDelta combined = merged(net.delta(), later, direction);
        if (!combined.accounted()) {
            // The items moved by the later changes are unknown, so the merge cannot be proven.
            return PlannedChange.skipped(position, expected, target, ConflictState.RESOURCE_CONFLICT,
                    "the same player put " + current.descriptor() + " here since, and MEMENTO has "
                    + "no record of what moving that block would cost");
        }

        // A merged entry expects current rather than expected, because current is what the world
        // holds now.
        return PlannedChange.merged(position, current, target, combined,
                "you asked for your own later " + current.descriptor() + " here to be removed; "
                + "it is, and the items both changes moved go back with it");
    }

    /**
     * The operation's own delta combined with the deltas of the later changes at the same
     * position: added as recorded for undo, and inverted for redo.
     */
    private static ResourceDelta merged(ResourceDelta own, List<Change> later, RestoreDirection direction) {
        ResourceDelta combined = own;
        for (Change overwritten : later) {
            combined = combined.plus(
                    direction == RestoreDirection.UNDO ? overwritten.delta() : overwritten.delta().inverted());
        }
        return combined;
    }

    /**
     * What putting this position back moves, in the terms the ledger uses: items to give
     * and items to take.
     *
     * <p>Undo gives back what the operation consumed and takes what it produced; redo does
     * the opposite.</p>
     */
    private static ResourceMovement movementFor(NetChange net, RestoreDirection direction) {
        ResourceDelta delta = net.delta();
        if (!delta.accounted()) {
            // Without a record of the items moved, the movement cannot be proven.
            return ResourceMovement.UNPROVEN;
        }
        // Example: an operation that consumed 4 planks and produced 1 door. Undo gives the planks
        // and takes the door; redo gives the door and takes the planks.
        return direction == RestoreDirection.UNDO
                ? new ResourceMovement(delta.consumed(), delta.produced(), true)
                : new ResourceMovement(delta.produced(), delta.consumed(), true);
    }

    private record ResourceMovement(List<ItemStackSnapshot> toGive, List<ItemStackSnapshot> toTake,
                                    boolean provable) {

        /**
         * The lists are empty and provable is false. Callers test provable before reading the
         * lists.
         */
        static final ResourceMovement UNPROVEN = new ResourceMovement(List.of(), List.of(), false);

        boolean movesNothing() {
            return toGive.isEmpty() && toTake.isEmpty();
        }
    }

    /**
     * Withdraws changes until what is left can be paid for, last-first.
     *
     * <p>Each withdrawn position keeps its own skipped entry with the reason.</p>
     */
    private void trimToWhatTheLedgerCanPayFor(Operation operation, RestoreDirection direction,
                                              List<PlannedChange> entries, ItemLedger ledger) {
        UUID player = operation.player();
        // Each pass recomputes the total over entries still to be applied and withdraws one. The
        // loop therefore ends after at most entries.size() passes.
        for (;;) {
            ResourceDelta total = ResourceDelta.NONE;
            for (PlannedChange entry : entries) {
                if (entry.willBeApplied()) {
                    total = total.plus(entry.resourceDelta());
                }
            }
            ResourceMovement movement = direction == RestoreDirection.UNDO
                    ? new ResourceMovement(total.consumed(), total.produced(), true)
                    : new ResourceMovement(total.produced(), total.consumed(), true);
            // When nothing moves, the ledger is never asked.
            if (movement.movesNothing()) {
                return; // no items to settle
            }
            // Both sides must pass for the whole remaining set at once, not entry by entry.
            if (ledger.canGive(player, movement.toGive()) && ledger.canTake(player, movement.toTake())) {
                return;
            }
            // Guards against a refusal with nothing left to withdraw.
            int last = lastApplicable(entries);
            if (last < 0) {
                return; // nothing is left to withdraw
            }
            PlannedChange demoted = entries.get(last);
            // The entry keeps its expected and target states. The reason quotes the movement of
            // the whole remaining set at this pass, not of this entry alone.
            entries.set(last, PlannedChange.skipped(demoted.position(), demoted.expectedCurrent(),
                    demoted.target(), ConflictState.RESOURCE_CONFLICT,
                    "the items this would move cannot be moved back: "
                    + describe(movement)
                    + " is more than the ledger can settle"));
        }
    }

    private static int lastApplicable(List<PlannedChange> entries) {
        // Entries already skipped are passed over.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).willBeApplied()) {
                return i;
            }
        }
        return -1;
    }

    private static String describe(ResourceMovement movement) {
        return "give " + movement.toGive() + " / take " + movement.toTake();
    }

    /**
     * Collapses the restorable changes per position into one: the first {@code before},
     * the last {@code after} and the sum of their deltas.
     */
    private static List<NetChange> netChanges(Operation operation) {
        // LinkedHashMap keeps positions in first-seen order. merge folds later changes into the
        // earlier net change.
        Map<BlockPosition, NetChange> collapsed = new LinkedHashMap<>();
        for (Change change : operation.changes()) {
            // A non-restorable change adds nothing: no before, no after and no delta.
            if (!change.isRestorable()) {
                continue;
            }
            collapsed.merge(change.position(),
                    new NetChange(change.position(), change.before(), change.after(), change.delta()),
                    (earlier, later) -> new NetChange(earlier.position(), earlier.before(), later.after(),
                            earlier.delta().plus(later.delta())));
        }
        return List.copyOf(collapsed.values());
    }

    private RestoreVerdict refused(List<SafetyIssue> issues) {
        // maxIssuesReported caps the list and must be at least 1, since Refused rejects an empty
        // list.
        return new RestoreVerdict.Refused(
                issues.size() <= config.maxIssuesReported() ? issues : issues.subList(0, config.maxIssuesReported()));
    }

    private static String shortId(UUID id) {
        // A UUID's string form is always 36 characters, so the first 8 are always present.
        return id.toString().substring(0, 8);
    }
}
