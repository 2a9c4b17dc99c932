/*
 * Drives a scripted sequence of block placements, breaks, undos, redos and a checkpoint restore
 * through the real game-mode code with a player that is never added to the player list, and logs
 * what MEMENTO recorded and restored at each step. The server calls tick, which waits, marks the
 * run as done, calls run, and halts the server whether run finishes or throws. run clears a stone
 * floor at height 200, builds the player, gives the ledger a way to find it, and then runs each
 * scenario in turn with settle between them, so the core ticks against a clock far ahead of real
 * time. The undo, redo, undoLatest and newest helpers reach the core through
 * MementoServer.active() and throw if no instance is attached, while settle, reportDelta,
 * historySize and report do nothing or fall back in that case. The static done and ticksWaited
 * fields make the check run at most once per JVM.
 */
package io.github.jallatec.memento.platform;

import com.mojang.authlib.GameProfile;

import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.checkpoint.Checkpoint;
import io.github.jallatec.memento.checkpoint.CheckpointRestorePlan;
import io.github.jallatec.memento.checkpoint.CheckpointRestoreResult;
import io.github.jallatec.memento.checkpoint.CheckpointResult;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.restore.RestorePermission;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.RestoreResult;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An in-game smoke test of MEMENTO, run against a real server.
 *
 * <p>It is off unless the JVM is started with {@code -Dmemento.runtimeCheck},
 * when it plays a short scripted round in the overworld once the server is up
 * and then stops the server.
 */
public final class MementoRuntimeCheck {
    /**
     * Name of the system property that requested() depends on; Boolean.getBoolean reads it, so the
     * check runs only when the property's value is "true", ignoring case.
     */
    public static final String FLAG = "memento.runtimeCheck";

    /**
     * Fixed spot for the first scenario: FLOOR is made stone and placements click its top face, so
     * a placed block lands on TARGET directly above it.
     */
    private static final BlockPos FLOOR = new BlockPos(0, 200, 0);
    private static final BlockPos TARGET = FLOOR.above();

    /**
     * Set before run starts rather than after it, so a run that throws is not tried again on a
     * later tick.
     */
    private static boolean done;

    /** Ticks waited so far; the check starts after 40, once the server has finished starting. */
    private static int ticksWaited;

    private MementoRuntimeCheck() {
    }

    /** Read once, when the class loads. */
    private static final boolean REQUESTED = Boolean.getBoolean(FLAG);

    public static boolean requested() {
        return REQUESTED;
    }

    /**
     * Expected to be called on every server tick; once the check has run or when it was not
     * requested, each call returns at once.
     */
    public static void tick(final MinecraftServer server) {
        if (done || !requested()) {
            return;
        }
        // Post-increment: the calls that see 0 through 39 return, which is 40 calls, so the 41st
        // call, seeing 40, goes on to run the check.
        if (ticksWaited++ < 40) {
            return;
        }
        done = true;
        try {
            run(server);
        } catch (final Throwable failure) {
            MementoLog.error("runtime check failed", failure);
        } finally {
            MementoLog.operation("runtime check finished, stopping the server");
            // Runs on success and failure alike, so a requested check never leaves the server
            // running after it.
            server.halt(false);
        }
    }

    private static void run(final MinecraftServer server) {
        final ServerLevel level = server.overworld();
        // Loads the chunk that holds FLOOR, so the setBlock calls and placements below act on a
        // loaded chunk.
        level.getChunk(FLOOR);

        // The stone gives placement a face to click, and the air clears TARGET in case an earlier
        // run left a block there.
        level.setBlock(FLOOR, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(TARGET, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The second half of the first column, for the block that occupies two.
        level.setBlock(TARGET.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        // Built directly instead of logging in, so it has no connection and no entry in the player
        // list; the fixed UUID ties every record from every run to the same id.
        final ServerPlayer player = new ServerPlayer(server, level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-00000000dead"), "MementoCheck"),
                ClientInformation.createDefault());
        // Binds the game mode to the overworld before useItemOn and destroyBlock are called
        // through it.
        player.gameMode.setLevel(level);
        player.setPos(TARGET.getX() + 0.5, TARGET.getY(), TARGET.getZ() + 0.5);
        // The ledger has to find the check's player, who is not in the player list.
        MementoServer.active().ifPresent(memento ->
                memento.core().ledger(new InventoryLedger(uuid ->
                        uuid.equals(player.getUUID()) ? player : server.getPlayerList().getPlayer(uuid))));
        MementoLog.operation("runtime check: acting as {} at {}", player.getUUID(), TARGET);

        // History size before any scenario, or -1 when MEMENTO is absent; report prints it next to
        // the final size.
        final int before = historySize();

        // Aims at the top face of FLOOR, so a placement goes to FLOOR.above(), which is TARGET;
        // the door placement below reuses this same hit.
        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(FLOOR), Direction.UP, FLOOR, false);
        // The stack is a new one held in no inventory slot, so this placement does not draw from
        // the player's inventory.
        player.gameMode.useItemOn(player, level, new ItemStack(Items.STONE), InteractionHand.MAIN_HAND, hit);
        MementoLog.operation("runtime check: after placement the world holds {} at {}",
                level.getBlockState(TARGET), TARGET);

        // destroyBlock returns whether a block was actually broken; it is logged with the block
        // now at TARGET.
        final boolean broken = player.gameMode.destroyBlock(TARGET);
        MementoLog.operation("runtime check: destroyBlock returned {}, the world now holds {}",
                broken, level.getBlockState(TARGET));
        settle();

        // A door is two blocks from one click.
        MementoLog.operation("runtime check: placing a door, which writes two blocks from one click");
        // The door's upper half needs TARGET.above() to be air, which run cleared before the
        // player was made.
        player.gameMode.useItemOn(player, level, new ItemStack(Items.OAK_DOOR),
                InteractionHand.MAIN_HAND, hit);
        MementoLog.operation("runtime check: the door left {} at {} and {} at {}",
                level.getBlockState(TARGET), TARGET, level.getBlockState(TARGET.above()), TARGET.above());
        settle();

        // Three materials in one continuous run.
        layAMixedFloor(level, player);
        settle();

        // What the player spends building and gets back demolishing, across undo.
        checkConservation(level, player);
        settle();

        // Undoing a build that the player has since changed again.
        checkLaterOwnWorkIsKept(level, player);
        settle();

        // An undo and redo where one position was changed by something else.
        checkPartialRestore(level, player);
        settle();

        // A checkpoint restored after retention has run.
        checkCheckpointRetention(level, player);

        report(before);
    }

    /**
     * Creates a checkpoint, builds three stones after it, ticks the core 30 days ahead so
     * retention can act, logs the checkpoint's availability and the operations recorded after it,
     * then plans a restore and restores.
     */
    private static void checkCheckpointRetention(final ServerLevel level, final ServerPlayer player) {
        // Unlike settle, this throws NoSuchElementException when MEMENTO is absent; tick catches
        // it and logs it.
        final MementoServer memento = MementoServer.active().orElseThrow();
        MementoLog.operation("runtime check: CHECKPOINT - history is {} with next sequence {}",
                memento.core().history().epoch(), memento.core().history().nextSequence());
        final CheckpointResult created = memento.core().createCheckpoint(player.getUUID(),
                Dimensions.of(level), "runtime mark", System.currentTimeMillis());
        // Any result other than Ok ends the scenario here, after logging it.
        if (!(created instanceof CheckpointResult.Ok ok)) {
            MementoLog.warn("runtime check: CHECKPOINT - could not create one: {}", created);
            return;
        }
        final Checkpoint mark = ok.checkpoint();

        // Work after the mark, placed from what is in the hand.
        player.getInventory().clearContent();
        // Twenty stone in the main hand, with the rest of the inventory cleared, so these
        // placements draw from the inventory and the counts logged later reflect it.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 20));
        // Three columns at x 60, 61 and 62 on z 20, each with a stone floor at y 200 and the block
        // placed at y 201.
        for (int x = 0; x < 3; x++) {
            final BlockPos floor = new BlockPos(60 + x, 200, 20);
            level.getChunk(floor);
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
            player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5);
            player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
                    InteractionHand.MAIN_HAND, hit);
            // Settles after each placement here, unlike checkPartialRestore, which settles once
            // after its whole loop.
            settle();
        }
        // The product is computed in long, because 30 * 24 * 60 * 60 * 1000 = 2,592,000,000, which
        // is more than an int can hold; the core ticks 30 days past now.
        memento.core().tick(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000L);

        MementoLog.operation("runtime check: CHECKPOINT - availability {} after retention ran, {} operation(s) still required",
                memento.core().checkpoints().availabilityOf(mark),
                memento.core().checkpoints().operationsAfter(mark).size());

        // The plan is only logged, to show what the restore would do before anything changes; the
        // world is changed by restoreCheckpoint below.
        final CheckpointRestorePlan plan = memento.core().checkpointPlanner().plan(mark, player.getUUID(),
                Dimensions.of(level), memento.world(), RestorePermission.ALLOW_ALL,
                memento.core().ledger(), false);
        MementoLog.operation("runtime check: CHECKPOINT - plan before any mutation: {}", plan);

        final CheckpointRestoreResult restored = memento.core().restoreCheckpoint(player.getUUID(),
                Dimensions.of(level), mark.id(), memento.world(), memento.world());
        MementoLog.operation("runtime check: CHECKPOINT - restore: {}", restored);
        // Logs the y 201 block at each of the three columns built above, showing what the restore
        // left there.
        for (int x = 0; x < 3; x++) {
            MementoLog.operation("runtime check: CHECKPOINT - {} now holds {}",
                    new BlockPos(60 + x, 201, 20), level.getBlockState(new BlockPos(60 + x, 201, 20)));
        }
    }

    /**
     * Places stone at (30, 201, 0) and keeps that operation, then breaks it and puts planks in the
     * same spot; it then undoes the original twice, first with revertLaterOwnChanges false and
     * then true, logging the block and the position's state after each undo.
     */
    private static void checkLaterOwnWorkIsKept(final ServerLevel level, final ServerPlayer player) {
        final BlockPos floor = new BlockPos(30, 200, 0);
        final BlockPos target = floor.above();
        level.getChunk(floor);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        player.setPos(target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5);
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 20));

        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, hit);
        settle();
        // Depends on the stone placement just settled being the last operation in history.
        final Operation original = newest();

        // Change the same position again: break the build and place planks there.
        player.gameMode.destroyBlock(target);
        settle();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.OAK_PLANKS, 20));
        player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, hit);
        settle();
        MementoLog.operation("runtime check: LATER SELF - the world holds {} where the original build was",
                level.getBlockState(target));

        final RestoreResult byDefault = undo(player, original, false);
        MementoLog.operation("runtime check: LATER SELF - undo by default: {}", byDefault);
        MementoLog.operation("runtime check: LATER SELF - the world still holds {}, position state {}",
                level.getBlockState(target), original.stateOf(Positions.of(target)));

        // The same operation is undone again, this time with the flag set, so the two logged
        // results can be compared.
        final RestoreResult asked = undo(player, original, true);
        MementoLog.operation("runtime check: LATER SELF - undo asking to revert the later change: {}", asked);
        MementoLog.operation("runtime check: LATER SELF - the world now holds {}, position state {}",
                level.getBlockState(target), original.stateOf(Positions.of(target)));
    }

    /**
     * Builds five stones in a row, settles once, and keeps the newest operation; it then changes
     * the middle position directly, undoes and redoes the wall, and logs the position states and
     * what that middle position holds.
     */
    private static void checkPartialRestore(final ServerLevel level, final ServerPlayer player) {
        // A wall laid in one go, then one of its positions is changed outside
        // the player's work.
        final int length = 5;
        for (int x = 0; x < length; x++) {
            final BlockPos floor = new BlockPos(40 + x, 200, 10);
            level.getChunk(floor);
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 20));
        for (int x = 0; x < length; x++) {
            final BlockPos floor = new BlockPos(40 + x, 200, 10);
            final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
            player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5);
            player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
                    InteractionHand.MAIN_HAND, hit);
        }
        // Settles once, after all five placements, so no clock jump falls between them before
        // newest() reads the last operation.
        settle();
        final Operation wall = newest();
        MementoLog.operation("runtime check: PARTIAL - built {} block(s) in one operation, holding {} stone",
                wall.size(), stoneHeld(player));

        // x 42 is the third of the five columns (40 + 2), in the middle of the wall.
        final BlockPos untouchable = new BlockPos(42, 201, 10);
        // Written with setBlock instead of through the player's game mode, so the change does not
        // come from the player's own placing or breaking.
        level.setBlock(untouchable, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);

        final RestoreResult partial = undo(player, wall, false);
        MementoLog.operation("runtime check: PARTIAL - undo: {}", partial);
        MementoLog.operation("runtime check: PARTIAL - positions now {}, redo candidates {}",
                wall.stateBreakdown(), wall.redoablePositions().size());

        final RestoreResult redone = redo(player, wall);
        MementoLog.operation("runtime check: PARTIAL - redo: {}", redone);
        MementoLog.operation("runtime check: PARTIAL - positions now {}, and {} still holds {}",
                wall.stateBreakdown(), untouchable, level.getBlockState(untouchable));
    }

    /**
     * Last element of the history list; throws NoSuchElementException when MEMENTO is absent and
     * also when the history is empty, since both leave the Optional empty.
     */
    private static Operation newest() {
        return MementoServer.active()
                .map(memento -> memento.core().history().all())
                .filter(all -> !all.isEmpty())
                .map(List::getLast)
                .orElseThrow();
    }

    /**
     * Undoes one operation chosen by its id in the player's current dimension; redo builds its
     * request without the flag argument.
     */
    private static RestoreResult undo(final ServerPlayer player, final Operation operation,
            final boolean revertLaterOwnChanges) {
        return MementoServer.active()
                .map(memento -> memento.core().undo(new RestoreRequest(player.getUUID(),
                                Dimensions.of(player.level()), operation.id(), revertLaterOwnChanges),
                        memento.world(), memento.world()))
                .orElseThrow();
    }

    private static RestoreResult redo(final ServerPlayer player, final Operation operation) {
        return MementoServer.active()
                .map(memento -> memento.core().redo(new RestoreRequest(player.getUUID(),
                                Dimensions.of(player.level()), operation.id()), memento.world(), memento.world()))
                .orElseThrow();
    }

    /**
     * Builds with twenty stone and logs the stone count and the recorded deltas, then undoes with
     * undoLatest; it then puts planks there directly, breaks them as the player, gives the player
     * one plank, and undoes again, logging block and plank counts at each step.
     */
    private static void checkConservation(final ServerLevel level, final ServerPlayer player) {
        final BlockPos floor = new BlockPos(20, 200, 0);
        final BlockPos target = floor.above();
        level.getChunk(floor);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        player.setPos(target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5);
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 20));
        MementoLog.operation("runtime check: BUILD - holding {} stone, mode {}", stoneHeld(player), player.gameMode());

        final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, hit);
        settle();
        MementoLog.operation("runtime check: BUILD - the world holds {} and the player holds {} stone",
                level.getBlockState(target), stoneHeld(player));
        reportDelta("BUILD");

        MementoLog.operation("runtime check: BUILD UNDO - {}", undoLatest(player));
        MementoLog.operation("runtime check: BUILD UNDO - the world holds {} and the player holds {} stone",
                level.getBlockState(target), stoneHeld(player));

        // Put planks there directly, then break them as the player.
        level.setBlock(target, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        settle();
        player.gameMode.destroyBlock(target);
        settle();
        MementoLog.operation("runtime check: DEMOLISH - the world holds {} and the player holds {} planks",
                level.getBlockState(target), held(player, Items.OAK_PLANKS));
        reportDelta("DEMOLISH");

        // Hand the drop to the player as if it had been picked up.
        player.getInventory().add(new ItemStack(Items.OAK_PLANKS));
        MementoLog.operation("runtime check: DEMOLISH - the drop is picked up, the player now holds {} planks",
                held(player, Items.OAK_PLANKS));

        MementoLog.operation("runtime check: DEMOLISH UNDO - {}", undoLatest(player));
        MementoLog.operation("runtime check: DEMOLISH UNDO - the world holds {} and the player holds {} planks",
                level.getBlockState(target), held(player, Items.OAK_PLANKS));
    }

    /**
     * Picks the operation through the core from the player id and dimension, not from an operation
     * id as undo does.
     */
    private static RestoreResult undoLatest(final ServerPlayer player) {
        return MementoServer.active()
                .map(memento -> memento.core().undoLatest(player.getUUID(), Dimensions.of(player.level()),
                        memento.world(), memento.world()))
                .orElseThrow();
    }

    private static int stoneHeld(final ServerPlayer player) {
        return held(player, Items.STONE);
    }

    /**
     * Adds up the counts of every slot in the inventory whose stack is this item; stacks of 12 and
     * 5 stone give 17, and empty slots add nothing.
     */
    private static int held(final ServerPlayer player, final Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * The reduce keeps the last element of the history, as newest() does, but logs nothing instead
     * of throwing when MEMENTO is absent or the history is empty.
     */
    private static void reportDelta(final String label) {
        MementoServer.active().ifPresent(memento -> memento.core().history().all().stream()
                .reduce((first, second) -> second)
                .ifPresent(operation -> {
                    for (final var change : operation.changes()) {
                        MementoLog.operation("runtime check: {} delta at {} -> {}",
                                label, change.position(), change.delta());
                    }
                }));
    }

    /**
     * Lays nine columns at x 0 to 8 on z 5, three each of stone, oak planks and glass, placing one
     * after another with no settle between them.
     */
    private static void layAMixedFloor(final ServerLevel level, final ServerPlayer player) {
        MementoLog.operation("runtime check: laying stone, oak and glass in one continuous run");

        final Item[] materials = {
                Items.STONE, Items.STONE, Items.STONE,
                Items.OAK_PLANKS, Items.OAK_PLANKS, Items.OAK_PLANKS,
                Items.GLASS, Items.GLASS, Items.GLASS
        };

        // Lay the ground first, then place one block on each column.
        for (int x = 0; x < materials.length; x++) {
            final BlockPos floor = new BlockPos(x, 200, 5);
            level.getChunk(floor);
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }

        for (int x = 0; x < materials.length; x++) {
            final BlockPos floor = new BlockPos(x, 200, 5);
            final BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
            player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5);
            // A new stack per column, so the materials come from the array and not from the
            // player's inventory.
            player.gameMode.useItemOn(player, level, new ItemStack(materials[x]), InteractionHand.MAIN_HAND, hit);
        }
    }

    /**
     * The target is now plus 600,000 ms, taken from the clock on each call, so two settles a few
     * milliseconds apart tick to nearly the same time rather than adding up to 20 minutes.
     */
    private static void settle() {
        // Tick the core ten minutes ahead of now.
        final long advanceTo = System.currentTimeMillis() + 600000L;
        MementoServer.active().ifPresent(memento -> memento.core().tick(advanceTo));
    }

    /**
     * Returns -1 when MEMENTO is absent, so report can still print the value it got before the
     * scenarios.
     */
    private static int historySize() {
        return MementoServer.active().map(memento -> memento.core().history().size()).orElse(-1);
    }

    /**
     * Logs the start and end history sizes, every recorded operation with each of its changes, and
     * the recorder's captured and rejected counts; if MEMENTO is absent it logs an error with no
     * throwable instead.
     */
    private static void report(final int before) {
        MementoServer.active().ifPresentOrElse(memento -> {
            final var history = memento.core().history();
            MementoLog.operation("runtime check: history went from {} to {} operation(s)", before, history.size());
            for (final var operation : history.all()) {
                MementoLog.operation("runtime check: recorded {} {} - {} change(s) by {}",
                        operation.type(), operation.status(), operation.size(), operation.player());
                for (final var change : operation.changes()) {
                    MementoLog.operation("runtime check:   {} {} -> {}",
                            change.position(), change.before().descriptor(), change.after().descriptor());
                }
            }
            MementoLog.operation("runtime check: captured={} rejected={}",
                    memento.core().recorder().capturedCount(), memento.core().recorder().rejectedCount());
        }, () -> MementoLog.error("runtime check: MEMENTO is not attached to this server", null));
    }
}
