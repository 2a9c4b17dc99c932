package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.MementoCore;
import io.github.jallatec.memento.MementoFailpoint;
import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.ChangeCause;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.GameMode;
import io.github.jallatec.memento.api.HandSlot;
import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.api.PlayerAction;
import io.github.jallatec.memento.history.Change;
import io.github.jallatec.memento.history.ChangeRestoreState;
import io.github.jallatec.memento.history.HistoryCompactor;
import io.github.jallatec.memento.history.HistoryStatus;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.OperationType;
import io.github.jallatec.memento.history.ResourceDelta;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.RestoreResult;
import io.github.jallatec.memento.restore.SafetyIssue;
import io.github.jallatec.memento.restore.SafetyIssueType;
import io.github.jallatec.memento.tracking.PendingChange;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Crash-and-recovery scenarios run against a real server and real world files. The scenario is
 * chosen by the {@value #FLAG} system property; each build phase records history and is meant to
 * be killed mid-restore or mid-save, and the matching verify phase checks what survived and
 * prints its findings to standard output.
 */
public final class CrashRecoveryScenario {

    /**
     * The value chooses the scenario. requested() accepts only the six phase names, so any other
     * value, or none, leaves the server running normally.
     */
    public static final String FLAG = "memento.crashTest";
    public static final String REPORT = "[MEMENTO CRASH] ";

    /** Lowest layer of the build scenario's block grid. */
    private static final int FLOOR_Y = 210;
    /** Number of stone placements the build scenario records. */
    private static final int CHANGES = 1000;
    /** Blocks taken back out of the world and saved before the kill. */
    private static final int DURABLE_UNDONE = 300;

    /**
     * A fixed player id, so the build and verify phases, which run in separate server processes,
     * restore as the same player and read the same ledger keys.
     */
    private static final UUID PLAYER =
            UUID.fromString("00000000-0000-0000-0000-00000000c7a5");
    private static final DimensionRef OVERWORLD = new DimensionRef("minecraft:overworld");
    private static final BlockStateSnapshot AIR = BlockStateSnapshot.AIR;
    private static final BlockStateSnapshot STONE = BlockStateSnapshot.of("minecraft:stone");

    /**
     * Static and never reset, so at most one phase runs per server process.
     */
    private static boolean done;
    private static int settling;

    private CrashRecoveryScenario() {
    }

    // Scenario selector; empty when the flag is absent
    private static final String MODE = System.getProperty(FLAG, "");
    // When set, the resource scenario uses stone on even positions and dirt on odd ones
    // (see itemFor/blockFor)
    private static final boolean MULTI_ITEM = Boolean.getBoolean(FLAG + ".multiItem");

    private static final int RESOURCE_Y = 290;
    private static final int RESOURCE_BLOCKS = 8;
    private static final String STONE_ITEM = "minecraft:stone";
    private static final String DIRT_ITEM = "minecraft:dirt";

    /** The scenario for this server, or an empty string when this is a normal launch. */
    public static String mode() {
        return MODE;
    }

    /**
     * Only these six names start a phase; this is also what keeps the default branch in tick()
     * limited to "resourceVerify".
     */
    public static boolean requested() {
        return switch (mode()) {
            case "build", "verify",
                    "compactBuild", "compactVerify",
                    "resourceBuild", "resourceVerify" -> true;
            default -> false;
        };
    }

    /** Runs the current scenario's phase, once, from the server's own tick. */
    public static void tick(MinecraftServer server) {
        if (done || !requested()) {
            return;
        }
        // Returns on the first 40 calls and runs the phase on the 41st.
        if (settling++ < 40) {
            return; // give the server a few ticks to settle first
        }
        // Set before the phase runs, so a phase that throws is not retried on every later tick.
        done = true;
        try {
            switch (mode()) {
                case "build" -> build(server);
                case "verify" -> verify(server);
                case "compactBuild" -> compactBuild(server);
                case "compactVerify" -> compactVerify(server);
                case "resourceBuild" -> resourceBuild(server);
                // Only "resourceVerify" reaches here, because requested() has already turned away
                // every other name.
                default -> resourceVerify(server); // "resourceVerify"
            }
        } catch (Throwable failure) {
            MementoLog.error("crash scenario failed", failure);
            System.out.println(REPORT + "FAILED " + failure);
            // Halting on failure ends the process rather than leaving the harness waiting for
            // output that never comes.
            server.halt(false);
        }
    }

    /**
     * Phase one: place and record a thousand stone blocks and save them, take
     * {@link #DURABLE_UNDONE} of them back out and save the world, then undo the operation.
     * The harness is expected to kill the server while that undo runs.
     */
    private static void build(MinecraftServer server) {
        MementoServer memento = MementoServer.active().orElseThrow();
        MementoCore core = memento.core();
        ServerLevel level = server.overworld();
        long now = System.currentTimeMillis();

        // The physical part: stone actually stands in the world
        for (int index = 0; index < CHANGES; index++) {
            // The chunk is loaded before the block is set. UPDATE_ALL notifies neighbours and sends
            // the change to clients.
            BlockPos position = blockAt(index);
            level.getChunk(position);
            level.setBlock(position, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }

        // Each capture gets its own timestamp, now + index, so the thousand changes keep their
        // order.
        for (int index = 0; index < CHANGES; index++) {
            BlockPosition position = positionAt(index);
            core.recorder().capture(PendingChange.byPlayer(
                    OVERWORLD, position, AIR, STONE, PLAYER, now + index,
                    new ActionContext(PlayerAction.PLACE, STONE_ITEM, HandSlot.MAIN_HAND,
                            position, GameMode.SURVIVAL),
                    ResourceDelta.NONE));
        }

        // Commit the operation, then persist it: the point is that it survives the kill.
        core.tick(now + CHANGES + 600_000);
        // The tick above runs ten minutes (600,000 ms) past the last capture time, which closes
        // the operation. getLast assumes all thousand captures landed in that one newest
        // operation.
        Operation operation = core.history().all().getLast();
        try {
            core.save();
        } catch (Exception exception) {
            throw new IllegalStateException("could not save before the crash", exception);
        }
        // The history is saved before the world, and both record all thousand blocks as standing.
        server.saveEverything(true, true, true);

        // Take part of the build back out by hand and make that durable before the kill.
        for (int index = 0; index < DURABLE_UNDONE; index++) {
            // These removals are not recorded, so the history still counts them as present. After
            // the restart, reconciliation has to find air here and count them as undone, so at
            // least 300 of the 1000 are gone before the undo starts.
            level.setBlock(blockAt(index), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        server.saveEverything(true, true, true);
        // With autosave off, periodic saves cannot write the interrupted undo's partial progress
        // to the world files.
        server.setAutoSave(false);
        System.out.println(REPORT + "built " + operation.size() + " changes as " + operation.id());
        System.out.println(REPORT + "durable world before the kill: " + DURABLE_UNDONE
                + " taken back out, " + (CHANGES - DURABLE_UNDONE) + " still standing");
        System.out.flush(); // the process is killed, so flush before the undo starts

        // The undo the harness interrupts.
        RestoreResult result = core.undo(new RestoreRequest(PLAYER, OVERWORLD, operation.id()),
                memento.world(), memento.world());
        // Reached only if the kill came too late, and this line then tells the harness so.
        System.out.println(REPORT + "restore finished without being interrupted: " + result);
        System.out.flush();

        server.halt(false); // the harness kills it before this returns
    }

    /**
     * Phase two: reconcile the loaded history against the world on disk, compare the two,
     * then finish the undo and check that no stone is left.
     */
    private static void verify(MinecraftServer server) {
        MementoServer memento = MementoServer.active().orElseThrow();
        MementoCore core = memento.core();
        ServerLevel level = server.overworld();

        // The build phase saved exactly one operation, so any other count means the wrong history
        // was loaded.
        if (core.history().size() != 1) {
            System.out.println(REPORT + "FAILED expected one operation, found "
                    + core.history().size());
            server.halt(false);
            return;
        }
        Operation operation = core.history().all().getLast();
        // Read before reconciling, because loading alone has to set the flag.
        boolean noticed = operation.awaitingReconciliation();
        System.out.println(REPORT + "on load: awaitingReconciliation=" + noticed);

        for (int index = 0; index < CHANGES; index++) {
            level.getChunk(blockAt(index));   // load the chunks before reconciling
        }
        boolean finished = memento.reconcileAgainstWorld();

        int stoneInWorld = 0;
        for (int index = 0; index < CHANGES; index++) {
            if (level.getBlockState(blockAt(index)).is(Blocks.STONE)) {
                stoneInWorld++;
            }
        }
        Map<ChangeRestoreState, Integer> breakdown = operation.stateBreakdown();
        int undone = breakdown.getOrDefault(ChangeRestoreState.UNDONE, 0);
        int present = breakdown.getOrDefault(ChangeRestoreState.PRESENT, 0);
        int conflicts = HistoryStatus.countSkipped(breakdown);
        System.out.println(REPORT + "world holds " + stoneInWorld + " of " + CHANGES + " blocks");
        System.out.println(REPORT + "history says undone=" + undone + " present=" + present
                + " conflicts=" + conflicts
                + " status=" + HistoryStatus.of(operation, false)
                + " reconciliationFinished=" + finished
                + " awaitingReconciliation=" + operation.awaitingReconciliation()
                + " resourceUncertain=" + operation.isResourceUncertain());

        // Finish the interrupted undo: it should take out exactly the blocks still standing.
        RestoreResult finishing = core.undo(
                new RestoreRequest(PLAYER, OVERWORLD, operation.id()),
                memento.world(), memento.world());
        // A clean finish takes out every block still standing and skips none. For example, 700
        // standing must give blocksRestored 700.
        boolean finishedCleanly = finishing instanceof RestoreResult.Applied applied
                && applied.blocksRestored() == stoneInWorld && applied.blocksSkipped() == 0;
        System.out.println(REPORT + "finishing the undo: " + (finishedCleanly
                ? "took out exactly the " + stoneInWorld + " blocks that were standing"
                : "WRONG: " + finishing));
        int stoneLeft = 0;
        for (int index = 0; index < CHANGES; index++) {
            if (level.getBlockState(blockAt(index)).is(Blocks.STONE)) {
                stoneLeft++;
            }
        }
        System.out.println(REPORT + "world now holds " + stoneLeft + " of " + CHANGES + " blocks");

        // The history must match the world exactly. With 700 stone found, present must be 700 and
        // undone 300.
        boolean agrees = present == stoneInWorld && undone == CHANGES - stoneInWorld;
        // Passes only if loading flagged the operation, reconciliation finished, the counts agree,
        // the undo finished cleanly and no stone remains.
        boolean good = noticed && finished && agrees && finishedCleanly && stoneLeft == 0;
        System.out.println(REPORT + (good ? "RECONCILED" : "MISMATCH")
                + " history " + present + " standing against " + stoneInWorld + " in the world");
        System.out.flush();
        server.halt(false);
    }

    // ------------------------------------------------------------------
    // The resource scenario: a recorded demolition whose drops are tracked in a durable ledger.
    // ------------------------------------------------------------------

    private static final BlockStateSnapshot DIRT = BlockStateSnapshot.of(DIRT_ITEM);

    public static final String RESOURCE_REPORT = "[MEMENTO RESOURCE] ";

    // The compaction scenario: many small operations that compaction can merge
    private static final int COMPACT_OPERATIONS = 100;
    /**
     * Ten changes on six distinct positions, so four positions in each operation are written
     * twice.
     */
    private static final int COMPACT_CHANGES_EACH = 10;
    private static final int COMPACT_DISTINCT_EACH = 6;

    /** Whether the resource scenario alternates stone and dirt rather than using stone only. */
    private static boolean multiItem() {
        return MULTI_ITEM;
    }

    /**
     * Resource phase one: record the breaking of a row of blocks, crediting each drop to the
     * player in the durable ledger, save, then undo the demolition. The harness is expected to
     * kill the server while that undo runs.
     */
    private static void resourceBuild(MinecraftServer server) {
        MementoServer memento = MementoServer.active().orElseThrow();
        MementoCore core = memento.core();
        ServerLevel level = server.overworld();
        // The ledger replays whatever transcript the file already holds, so a rerun on the same
        // world starts from the earlier totals. It is installed in the core before any restore.
        DurableTestLedger ledger = new DurableTestLedger(ledgerFile(server));
        core.ledger(ledger);
        long now = System.currentTimeMillis();

        for (int index = 0; index < RESOURCE_BLOCKS; index++) {
            BlockPos position = resourceBlockAt(index);
            level.getChunk(position);
            level.setBlock(position, blockFor(index), Block.UPDATE_ALL);
        }

        for (int index = 0; index < RESOURCE_BLOCKS; index++) {
            BlockPosition position = resourcePositionAt(index);
            String dropped = itemFor(index);
            // Each break produces exactly one item of the block's kind.
            core.recorder().capture(PendingChange.byPlayer(
                    OVERWORLD, position, stateFor(index), AIR, PLAYER, now + index,
                    new ActionContext(PlayerAction.BREAK, "minecraft:diamond_pickaxe", HandSlot.MAIN_HAND,
                            position, GameMode.SURVIVAL),
                    ResourceDelta.producing(List.of(new ItemStackSnapshot(dropped, 1)))));
            // The block is removed after its capture, the same order as a real break.
            level.setBlock(resourceBlockAt(index), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Credits the drop to the player, one item per block.
            ledger.seed(PLAYER, dropped, 1);
        }

        // Ten minutes past the last capture, as in build, so the demolition is closed as one
        // operation.
        core.tick(now + RESOURCE_BLOCKS + 600_000);
        Operation operation = core.history().all().getLast();
        try {
            core.save();
        } catch (Exception exception) {
            throw new IllegalStateException("could not save before the crash", exception);
        }
        server.saveEverything(true, true, true);
        server.setAutoSave(false);
        // With multiItem this reports 4 stone and 4 dirt, since odd indices are dirt. Otherwise it
        // reports 8 stone.
        System.out.println(RESOURCE_REPORT + "recorded a demolition of " + operation.size()
                + " block(s); the player holds " + describeHoldings(ledger));
        System.out.flush();

        RestoreResult result = core.undo(new RestoreRequest(PLAYER, OVERWORLD, operation.id()),
                memento.world(), memento.world());
        System.out.println(RESOURCE_REPORT + "the restore was never interrupted: " + result);
        System.out.flush();

        server.halt(false);
    }

    /**
     * Resource phase two: reconcile against the world, then check that further undos are
     * refused, both as the ledger stands and after the items are handed back, so nothing is
     * paid for twice.
     */
    private static void resourceVerify(MinecraftServer server) {
        MementoServer memento = MementoServer.active().orElseThrow();
        MementoCore core = memento.core();
        ServerLevel level = server.overworld();
        // A fresh ledger replays the build phase's transcript, including any lines the interrupted
        // undo forced to disk.
        DurableTestLedger ledger = new DurableTestLedger(ledgerFile(server));
        core.ledger(ledger);

        if (core.history().size() != 1) {
            System.out.println(RESOURCE_REPORT + "FAILED expected one operation, found "
                    + core.history().size());
            server.halt(false);
            return;
        }
        Operation operation = core.history().all().getLast();
        boolean noticed = operation.awaitingReconciliation();
        System.out.println(RESOURCE_REPORT + "on load: awaitingReconciliation=" + noticed);

        for (int index = 0; index < RESOURCE_BLOCKS; index++) {
            level.getChunk(resourceBlockAt(index));
        }
        boolean finished = memento.reconcileAgainstWorld();

        int standing = 0;
        for (int index = 0; index < RESOURCE_BLOCKS; index++) {
            // Stone and dirt both count, and only air counts as missing.
            if (!level.getBlockState(resourceBlockAt(index)).isAir()) {
                standing++;
            }
        }
        String holdingsBefore = describeHoldings(ledger);
        System.out.println(RESOURCE_REPORT + "the world on disk holds " + standing + " of "
                + RESOURCE_BLOCKS + " blocks back in place");
        System.out.println(RESOURCE_REPORT + "the ledger on disk says the player holds " + holdingsBefore);
        System.out.println(RESOURCE_REPORT + "history: status=" + HistoryStatus.of(operation, false)
                + " reconciled=" + finished
                + " awaitingReconciliation=" + operation.awaitingReconciliation()
                + " resourceUncertain=" + operation.isResourceUncertain());

        RestoreResult again = core.undo(new RestoreRequest(PLAYER, OVERWORLD, operation.id()),
                memento.world(), memento.world());
        // A Blocked result is expected here. The holdings read right after must equal those read
        // before, showing that the refusal took nothing.
        boolean firstRefused = again instanceof RestoreResult.Blocked;
        String holdingsAfter = describeHoldings(ledger);
        System.out.println(RESOURCE_REPORT + "a further undo was "
                + (firstRefused ? "refused: " + reasonsIn(again) : "NOT refused: " + again));
        System.out.println(RESOURCE_REPORT + "the ledger now says " + holdingsAfter);

        // Hand the items back: the undo must still be refused while the operation is uncertain.
        for (int index = 0; index < RESOURCE_BLOCKS; index++) {
            // Credits one more of each block's item, so the player holds enough for every drop and
            // only the uncertainty guard can still refuse.
            ledger.seed(PLAYER, itemFor(index), 1);
        }
        String holdingsRestocked = describeHoldings(ledger);
        RestoreResult withItemsAvailable = core.undo(
                new RestoreRequest(PLAYER, OVERWORLD, operation.id()),
                memento.world(), memento.world());
        // The undo must be refused with a RESOURCE_CONFLICT issue specifically, not merely blocked
        // for some other reason.
        boolean guardRefused = withItemsAvailable instanceof RestoreResult.Blocked blocked
                && blocked.issues().stream().map(SafetyIssue::type)
                        .anyMatch(type -> type == SafetyIssueType.RESOURCE_CONFLICT);
        String holdingsFinal = describeHoldings(ledger);
        System.out.println(RESOURCE_REPORT + "with the items back in hand (" + holdingsRestocked
                + ") the undo was "
                + (guardRefused ? "still refused as RESOURCE_CONFLICT by the uncertainty guard"
                : "NOT refused: " + withItemsAvailable));
        System.out.println(RESOURCE_REPORT + "the ledger finally says " + holdingsFinal);

        // The operation must stay resource-uncertain after reconciliation, both undos must be
        // refused, and neither may change the ledger.
        boolean good = noticed && finished && operation.isResourceUncertain() && firstRefused
                && guardRefused && holdingsBefore.equals(holdingsAfter)
                && holdingsRestocked.equals(holdingsFinal);
        System.out.println(RESOURCE_REPORT + (good ? "RECONCILED" : "MISMATCH")
                + " nothing was paid a second time");
        System.out.flush();
        server.halt(false);
    }

    /** The distinct issue types and per-position conflict states of a refused restore. */
    private static String reasonsIn(RestoreResult result) {
        if (result instanceof RestoreResult.Blocked blocked) {
            // Distinct issue names joined with ", ", or "none" when the list is empty. The
            // conflict states below are built the same way.
            String issues = blocked.issues().stream().map(issue -> issue.type().name()).distinct()
                    .reduce((first, second) -> first + ", " + second).orElse("none");
            String conflicts = blocked.conflicts().stream().map(conflict -> conflict.state().name())
                    .distinct().reduce((first, second) -> first + ", " + second).orElse("none");
            return issues + " (per position: " + conflicts + ")";
        }
        return result.toString();
    }

    private static Path ledgerFile(MinecraftServer server) {
        // The file sits under the world folder, so both phases find the same file for the same
        // world.
        return server.getWorldPath(LevelResource.ROOT).resolve("memento").resolve("test-ledger.tsv");
    }

    private static String describeHoldings(DurableTestLedger ledger) {
        String stone = ledger.count(PLAYER, STONE_ITEM) + " stone";
        return multiItem() ? stone + " and " + ledger.count(PLAYER, DIRT_ITEM) + " dirt" : stone;
    }

    private static boolean isDirt(int index) {
        // Odd indices are dirt only when multiItem is set. Otherwise every index is stone.
        return multiItem() && index % 2 == 1;
    }

    private static String itemFor(int index) {
        return isDirt(index) ? DIRT_ITEM : STONE_ITEM;
    }

    private static BlockStateSnapshot stateFor(int index) {
        return isDirt(index) ? DIRT : STONE;
    }

    private static BlockState blockFor(int index) {
        return isDirt(index) ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    private static BlockPos resourceBlockAt(int index) {
        // One row along x from 0 to 7 at y 290, z 5. This keeps clear of the build grid (y 210 to
        // 241, z 0) and the compaction rows (y 250).
        return new BlockPos(index, RESOURCE_Y, 5);
    }

    private static BlockPosition resourcePositionAt(int index) {
        BlockPos block = resourceBlockAt(index);
        return new BlockPosition(block.getX(), block.getY(), block.getZ());
    }

    // ─────────────────────────────────────────────────────────────────────
    // The compaction scenario: a save of compacted history that is killed mid-write must
    // leave the previously saved history loadable.
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Compaction phase one: record and save a hundred small operations, compact them, then
     * save again with the save-kill failpoint armed so that save dies partway through.
     */
    private static void compactBuild(MinecraftServer server) {
        MementoCore core = MementoServer.active().orElseThrow().core();
        int recorded = recordCompactableHistory(core);
        try {
            // This first save is the history that has to survive: 100 operations holding 1000
            // changes.
            core.save();
        } catch (Exception exception) {
            throw new IllegalStateException("could not write the history that has to survive",
                    exception);
        }
        System.out.println(REPORT + "committed " + COMPACT_OPERATIONS + " operations holding "
                + recorded + " changes");
        System.out.flush();

        HistoryCompactor.Result result = core.compact();
        System.out.println(REPORT + "compacted: " + result);
        System.out.flush();

        // Arm the failpoint so the save of the compacted result is killed mid-write.
        MementoFailpoint.armSaveKill();
        // Armed just before this save, so the earlier save is left whole. If the failpoint never
        // fires, the next line reports it.
        try {
            core.save();
        } catch (Exception exception) {
            throw new IllegalStateException("could not save after compacting", exception);
        }
        System.out.println(REPORT + "the compacting save was never interrupted");
        System.out.flush();

        server.halt(false);
    }

    /** Compaction phase two: the loaded history must still hold all hundred operations. */
    private static void compactVerify(MinecraftServer server) {
        MementoCore core = MementoServer.active().orElseThrow().core();
        // Exactly 100 means the save made before compaction loaded intact. The change count is
        // printed but not checked.
        int operations = core.history().size();
        int changes = core.history().all().stream()
                .mapToInt(Operation::size).sum();
        System.out.println(REPORT + (operations == COMPACT_OPERATIONS
                ? "LOADED " + operations + " operations holding " + changes + " changes"
                : "FAILED loaded " + operations + " operations, expected " + COMPACT_OPERATIONS));
        System.out.flush();
        server.halt(false);
    }

    /**
     * Opens and closes {@link #COMPACT_OPERATIONS} build operations, a second apart and ending
     * before now, each placing stone and then overwriting some of it with dirt, so positions
     * repeat within an operation. Returns the number of changes recorded.
     */
    private static int recordCompactableHistory(MementoCore core) {
        int recorded = 0;
        long now = System.currentTimeMillis();
        for (int index = 0; index < COMPACT_OPERATIONS; index++) {
            // Index 0 starts 100 s before now and index 99 starts 1 s before, so the operations
            // are in order and all end in the past.
            long start = now - (COMPACT_OPERATIONS - index) * 1_000L;
            Operation operation = core.history()
                    .open(PLAYER, OVERWORLD, OperationType.BUILD,
                            GameMode.SURVIVAL, start);
            for (int change = 0; change < COMPACT_CHANGES_EACH; change++) {
                // x cycles through 0 to 5, so changes 6 to 9 revisit x 0 to 3. z = index gives
                // each operation its own row.
                BlockPosition position = new BlockPosition(change % COMPACT_DISTINCT_EACH, 250, index);
                // The first six changes put stone on air, and the last four turn that stone to
                // dirt.
                boolean first = change < COMPACT_DISTINCT_EACH;
                core.history().append(new Change(position,
                        first ? AIR : STONE,
                        first ? STONE : DIRT,
                        PLAYER, ChangeCause.PLAYER_DIRECT, start + change, operation.id(),
                        ResourceDelta.NONE));
                recorded++;
            }
            // Each operation closes 10 ms after it starts, one millisecond per change.
            core.history().close(operation.id(), start + COMPACT_CHANGES_EACH,
                    "Built structure");
        }
        return recorded;
    }

    /** Lays the build grid out as 32x32 layers stacked upwards from the floor, 1024 blocks per z slice. */
    private static BlockPos blockAt(int index) {
        // For example, index 999 gives x 7, y 241, z 0. All 1000 changes fit in the first z slice,
        // spanning y 210 to 241.
        return new BlockPos(index % 32, FLOOR_Y + (index / 32) % 32, index / 1024);
    }

    private static BlockPosition positionAt(int index) {
        BlockPos block = blockAt(index);
        return new BlockPosition(block.getX(), block.getY(), block.getZ());
    }
}
