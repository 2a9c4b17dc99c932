/*
 * Drives the mod's server jobs through a live server from standin.Host. Each test starts a server
 * on a fresh temporary world with alice joined, makes changes by using items and breaking blocks
 * as a player does, and sends MementoActionPayloads through Fabric's ServerPlayNetworking.receive.
 * Results are read back from the payloads recorded on the player's connection, from the blocks in
 * the overworld, from the player's inventory and chat, and from the running mod's history. Some
 * tests stop the server, alter files under the world's memento folder and restart on the same
 * folder to check what loading does.
 */
package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.net.CheckpointPreviewPayload;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoActionPayload;
import io.github.jallatec.memento.net.OperationDetailsPayload;
import io.github.jallatec.memento.net.PreviewClearPayload;
import io.github.jallatec.memento.net.PreviewSnapshotPayload;
import io.github.jallatec.memento.net.RestoreResultPayload;
import io.github.jallatec.memento.preview.PreviewMode;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import standin.Host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server jobs, caused the way a player causes them, on the stand-in server. */
class ServerJobsTest {

    /**
     * One directory per test; restart reuses it, so saved history and journal files carry over
     * between server starts.
     */
    @TempDir
    Path worldDir;
    /**
     * Both are replaced on each restart, and a player object from before a restart is not used
     * after it.
     */
    MinecraftServer server;
    ServerPlayer alice;

    @BeforeEach
    void start() {
        // Each test starts its own server, so no history or inventory carries over between tests.
        server = Host.start(worldDir);
        alice = Host.join(server, "alice");
    }

    @AfterEach
    void stop() {
        // Skips the stop when the server has already halted.
        if (!server.isHalted()) {
            Host.stop(server);
        }
    }

    /** Right-clicks the top face of the block at x y z with what the player holds. */
    void use(ServerPlayer player, int x, int y, int z) {
        // The hit is at the block's centre on its up face, so the item lands one block higher:
        // using 0 63 0 with stone places stone at 0 64 0, which is where the tests read it.
        var pos = new BlockPos(x, y, z);
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    String block(int x, int y, int z) {
        // The block state's text: the id alone, such as minecraft:stone, or the id with its
        // properties in brackets, as the door checks show.
        return server.overworld().getBlockState(new BlockPos(x, y, z)).toString();
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Sends the action as the client does, and lets the server run it. */
    void send(ServerPlayer player, MementoActionPayload payload) {
        // The single tick after receiving is what lets assertions made right after a send see the
        // reply.
        ServerPlayNetworking.receive(player, payload);
        ticks(1);
    }

    <T extends CustomPacketPayload> T last(ServerPlayer player, Class<T> type) {
        // Searches newest first, so a newer payload of the type always wins over one sent earlier
        // in the test; when there is none, the test fails.
        var sent = player.connection.sent;
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (type.isInstance(sent.get(i))) {
                return type.cast(sent.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " was sent");
    }

    List<HistoryPayload.Entry> history(ServerPlayer player) {
        // Asks the server again on every call, so the entries reflect the moment of the call.
        send(player, MementoActionPayload.of(MementoAction.LIST_HISTORY));
        return last(player, HistoryPayload.class).entries();
    }

    int stone(ServerPlayer player) {
        // Counts stone across all non-equipment slots, so stacks split over several slots are
        // added together.
        return player.getInventory().getNonEquipmentItems().stream()
                .filter(stack -> stack.getItem() == Items.STONE).mapToInt(ItemStack::getCount).sum();
    }

    /** Lets the player's open operation go idle, so it closes on the next tick. */
    void settle() throws InterruptedException {
        // Idle time is wall-clock time: ticking alone does not close an operation, as the idle
        // test shows, so the thread sleeps past the limit and one tick then closes it.
        Thread.sleep(2100);
        ticks(1);
    }

    @Test
    void placingRecordsAnOperationAndUndoLatestTakesItBackWithTheItems() {
        // Both placements fall into one open operation: stone goes from 64 to 62, and the history
        // shows one entry with two changes.
        use(alice, 0, 63, 0);
        use(alice, 1, 63, 0);
        assertEquals(62, stone(alice));
        assertEquals("minecraft:stone", block(0, 64, 0));
        var entries = history(alice);
        assertEquals(1, entries.size());
        assertEquals(2, entries.getFirst().changes());

        // Undo turns both blocks back to air and returns both stones, taking the count from 62
        // back to 64.
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        var result = last(alice, RestoreResultPayload.class);
        assertEquals("APPLIED", result.outcome());
        assertEquals(2, result.blocksRestored());
        assertEquals("minecraft:air", block(0, 64, 0));
        assertEquals(64, stone(alice));

        send(alice, MementoActionPayload.of(MementoAction.REDO_LATEST));
        assertEquals("APPLIED", last(alice, RestoreResultPayload.class).outcome());
        assertEquals("minecraft:stone", block(1, 64, 0));
        assertEquals(62, stone(alice));
        // The restores' own writes are not recorded as new work.
        assertEquals(1, operations().size());
    }

    @Test
    void anotherPlayersOperationIsHiddenUntilTheyMayInspectAndStaysTheirsToUndo() throws InterruptedException {
        var bob = Host.join(server, "bob");
        use(alice, 0, 63, 0);
        // Settling closes alice's operation before bob asks about it.
        settle();
        UUID id = operations().getFirst().id();
        send(bob, MementoActionPayload.of(MementoAction.OPERATION_DETAILS, id));
        // Without permission bob gets only a blocked reply, and his chat carries the mod's
        // prefixed message.
        assertEquals("BLOCKED", last(bob, RestoreResultPayload.class).outcome());
        assertTrue(chat(bob).startsWith("[MEMENTO] "), chat(bob));

        // At permission level 2 the details come back; the first action, preview, is enabled, and
        // the second carries the reason Not your change.
        bob.setPermissionLevel(2);
        send(bob, MementoActionPayload.of(MementoAction.OPERATION_DETAILS, id));
        var actions = last(bob, OperationDetailsPayload.class).actions();
        assertTrue(actions.get(0).enabled(), "PREVIEW");
        assertEquals("Not your change", actions.get(1).reason().getString());
        // Bob's undo request leaves alice's stone in place.
        send(bob, MementoActionPayload.of(MementoAction.UNDO_OPERATION, id));
        assertEquals("minecraft:stone", block(0, 64, 0));
    }

    /** The operations the running mod holds, oldest first, open ones included. */
    List<Operation> operations() {
        // Reads the history held by the running mod itself; orElseThrow fails the test if no
        // instance is active.
        return MementoServer.active().orElseThrow().core().history().all();
    }

    String chat(ServerPlayer player) {
        // The text of the most recent chat message sent to the player.
        return player.chat.getLast().getString();
    }

    @Test
    void breakingAndUsingBlocksIsRecordedWithTheItemsMoved() {
        // Slot 2 holds the doors, and placing one leaves 15.
        alice.getInventory().setSelectedSlot(2);
        use(alice, 3, 63, 0);
        assertEquals("minecraft:oak_door[half=upper,open=false]", block(3, 65, 0));
        assertEquals(15, alice.getInventory().getItem(2).getCount());
        alice.getInventory().setSelectedSlot(0);
        // Breaking the stone under the door with slot 0 selected adds it to the 64 stones, giving
        // 65.
        alice.gameMode.destroyBlock(new BlockPos(2, 63, 0));
        ticks(1);
        assertEquals(65, stone(alice));
        // The door's two halves are one operation, the break another.
        assertEquals(List.of(2, 1), operations().stream().map(operation -> operation.size()).toList());

        // Undoing the break puts the stone back in the world and takes it from the inventory, 65
        // back to 64.
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        assertEquals("minecraft:stone", block(2, 63, 0));
        assertEquals(64, stone(alice));
    }

    @Test
    void aDoorsUpperHalfFollowsItsLowerHalfAsAConsequence() {
        alice.getInventory().setSelectedSlot(2);
        // The second use clicks the door's lower half, which opens the door rather than placing
        // another.
        use(alice, 2, 63, 0);
        use(alice, 2, 64, 0);
        assertEquals("minecraft:oak_door[half=upper,open=true]", block(2, 65, 0));
        // Breaking the lower half also removes the upper half, and the door returns as an item, 15
        // to 16.
        alice.gameMode.destroyBlock(new BlockPos(2, 64, 0));
        ticks(1);
        assertEquals("minecraft:air", block(2, 65, 0));
        assertEquals(16, alice.getInventory().getItem(2).getCount());

        // After the placement's two writes: the opening, then the break, each the lower half's and the upper's.
        var changes = operations().stream().flatMap(operation -> operation.changes().stream()).skip(2)
                .map(change -> change.position().y() + " " + change.cause()).toList();
        assertEquals(List.of("64 PLAYER_DIRECT", "65 SYSTEM_CONSEQUENCE", "64 PLAYER_DIRECT", "65 SYSTEM_CONSEQUENCE"),
                changes);
        // Only direct changes are offered for restore: the upper half, changed as a consequence,
        // is not among the last operation's restorable positions.
        assertFalse(operations().getLast().restorablePositions().contains(new BlockPosition(2, 65, 0)));
    }

    @Test
    void operationsCloseOnIdleAndTheOldestBeyondTheLimitAreDropped() throws InterruptedException {
        use(alice, 0, 63, 0);
        ticks(1);
        // One tick alone does not close the new operation.
        assertTrue(operations().getFirst().isOpen());
        settle();
        assertTrue(operations().getFirst().isFinished());

        var first = operations().getFirst().id();
        for (int i = 1; i <= 101; i++) {
            // Refilling slot 0 before each placement keeps 64 stone in hand, since 101 placements
            // would use more than one stack.
            alice.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
            // Placements are 20 blocks apart, at x = 20, 40 and so on up to 2020.
            use(alice, 20 * i, 63, 0);
        }
        // 101 finished and one still open: the oldest finished one goes.
        assertEquals(101, operations().size());
        assertTrue(operations().stream().noneMatch(operation -> operation.id().equals(first)));
    }

    @Test
    void aRefusalAnswersBlockedAndADenialAlsoSpeaksInChat() {
        // With no operation yet, undo is refused with the detail Nothing to restore.
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        var nothing = last(alice, RestoreResultPayload.class);
        assertEquals("BLOCKED", nothing.outcome());
        assertEquals("Nothing to restore", nothing.detail().getString());

        use(alice, 0, 63, 0);
        // As a spectator alice is refused even with an operation to undo; the block stays, and a
        // prefixed chat message follows.
        alice.setGameMode(GameType.SPECTATOR);
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        assertEquals("BLOCKED", last(alice, RestoreResultPayload.class).outcome());
        assertTrue(chat(alice).startsWith("[MEMENTO] "), chat(alice));
        assertEquals("minecraft:stone", block(0, 64, 0));

        // Stone and planks broken in one go each need an empty slot to come back to on the redo, and
        // one slot is empty: the planks stay.
        alice.setGameMode(GameType.SURVIVAL);
        alice.getInventory().setSelectedSlot(1);
        use(alice, 1, 63, 0);
        // The two breaks, stone at 0 64 0 and the planks just placed at 1 64 0, are undone right
        // after, so both blocks stand again.
        alice.gameMode.destroyBlock(new BlockPos(0, 64, 0));
        alice.gameMode.destroyBlock(new BlockPos(1, 64, 0));
        ticks(1);
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        // Full stacks of stone and planks in slots 0 and 1 mean neither broken block can join an
        // existing stack.
        alice.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
        alice.getInventory().setItem(1, new ItemStack(Items.OAK_PLANKS, 64));
        // Glass fills slots 2 through 34, which leaves slot 35 as the only empty one of the 36
        // main slots.
        for (int slot = 2; slot < 35; slot++) {
            alice.getInventory().setItem(slot, new ItemStack(Items.GLASS, 64));
        }
        // With a single free slot, the redo breaks one block and counts the other as skipped.
        send(alice, MementoActionPayload.of(MementoAction.REDO_LATEST));
        assertEquals(1, last(alice, RestoreResultPayload.class).blocksSkipped());
        assertEquals("minecraft:oak_planks", block(1, 64, 0));
    }

    @Test
    void undoAndRedoOfAChosenOperationLeaveAnotherPlayersBlockAlone() {
        var bob = Host.join(server, "bob");
        use(alice, 0, 63, 0);
        use(alice, 1, 63, 0);
        // Both stones belong to one operation, so this id names the wall.
        UUID wall = operations().getFirst().id();
        // Bob replaces the stone at 1 64 0 with planks of his own.
        bob.gameMode.destroyBlock(new BlockPos(1, 64, 0));
        bob.getInventory().setSelectedSlot(1);
        use(bob, 1, 63, 0);

        send(alice, MementoActionPayload.of(MementoAction.UNDO_OPERATION, wall));
        var undone = last(alice, RestoreResultPayload.class);
        // The undo reverts only alice's untouched block: one restored, one skipped, a partial
        // outcome, and bob's planks stay.
        assertEquals("APPLIED_PARTIAL", undone.outcome());
        assertEquals(1, undone.blocksRestored());
        assertEquals(1, undone.blocksSkipped());
        assertEquals("minecraft:air", block(0, 64, 0));
        assertEquals("minecraft:oak_planks", block(1, 64, 0));

        // Redoing the wall puts back the stone that the undo removed.
        send(alice, MementoActionPayload.of(MementoAction.REDO_OPERATION, wall));
        assertEquals("APPLIED", last(alice, RestoreResultPayload.class).outcome());
        assertEquals("minecraft:stone", block(0, 64, 0));
    }

    @Test
    void undoingAChosenOperationRevertsTheLaterOwnChangeOnlyWhenAsked() {
        use(alice, 0, 63, 0);
        UUID placed = operations().getFirst().id();
        // Replacing it with planks in hand is a later operation of her own.
        alice.getInventory().setSelectedSlot(1);
        alice.gameMode.destroyBlock(new BlockPos(0, 64, 0));
        use(alice, 0, 63, 0);
        ticks(1);

        send(alice, MementoActionPayload.of(MementoAction.UNDO_OPERATION, placed));
        var kept = last(alice, RestoreResultPayload.class);
        // Her later planks block the undo: nothing is restored, and the reply counts one offer to
        // merge the later change.
        assertEquals(1, kept.mergeOffers());
        assertEquals(0, kept.blocksRestored());
        assertEquals("minecraft:oak_planks", block(0, 64, 0));

        // Glass put there outside any player's action is in no record, so it is not removed.
        server.overworld().setBlock(new BlockPos(0, 64, 0), Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
        // The fourth argument, true here, asks for the later own change to be reverted as well;
        // with unrecorded glass in the way, the block is still left alone.
        send(alice, new MementoActionPayload(MementoAction.UNDO_OPERATION, placed,
                PreviewMode.FULL, true, ""));
        assertEquals("minecraft:glass", block(0, 64, 0));

        server.overworld().setBlock(new BlockPos(0, 64, 0), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        // Once the block is planks again, as her later operation left it, the same request
        // succeeds and leaves air.
        send(alice, new MementoActionPayload(MementoAction.UNDO_OPERATION, placed,
                PreviewMode.FULL, true, ""));
        assertEquals("APPLIED", last(alice, RestoreResultPayload.class).outcome());
        assertEquals("minecraft:air", block(0, 64, 0));
    }

    @Test
    void detailsRenameAndAMemoryAtAnOperationAnswerTheirPayloads() throws InterruptedException {
        use(alice, 0, 63, 0);
        settle();
        UUID id = operations().getFirst().id();
        send(alice, MementoActionPayload.of(MementoAction.OPERATION_DETAILS, id));
        var details = last(alice, OperationDetailsPayload.class);
        // One change, the single placement.
        assertEquals(1, details.changes());
        var allowed = details.actions().stream()
                .collect(Collectors.toMap(action -> action.name(), action -> action.enabled()));
        // For this finished operation that has not been undone, redo is disabled and the other
        // four actions are enabled.
        assertEquals(Map.of("PREVIEW", true, "UNDO", true, "REDO", false, "RENAME", true,
                "CREATE_CHECKPOINT", true), allowed);

        send(alice, MementoActionPayload.of(MementoAction.RENAME_OPERATION, id, "pillar"));
        // The rename is answered with fresh details that carry the new label.
        assertEquals("pillar", last(alice, OperationDetailsPayload.class).label());

        send(alice, MementoActionPayload.of(MementoAction.CREATE_CHECKPOINT_AT, id, "here"));
        // A checkpoint at the operation is confirmed as a note, and the next history lists it as
        // the first mark.
        assertEquals("NOTE", last(alice, RestoreResultPayload.class).outcome());
        send(alice, MementoActionPayload.of(MementoAction.LIST_HISTORY));
        assertEquals("here", last(alice, HistoryPayload.class).marks().getFirst().label());

        // A request that lands as the player leaves is denied, and the panel says so alone.
        Host.leave(alice);
        var sent = alice.connection.sent;
        // Counting the sent payloads first lets the check look only at what this request caused.
        int before = sent.size();
        send(alice, MementoActionPayload.of(MementoAction.CREATE_CHECKPOINT_AT, id, "gone"));
        // Exactly one payload follows, and the cast fails the test if it is anything other than a
        // restore result.
        assertEquals(List.of("BLOCKED"), sent.subList(before, sent.size()).stream()
                .map(payload -> ((RestoreResultPayload) payload).outcome()).toList());
    }

    @Test
    void aPreviewIsSentAndCancelled() throws InterruptedException {
        use(alice, 0, 63, 0);
        use(alice, 1, 63, 0);
        settle();
        UUID id = operations().getFirst().id();
        send(alice, MementoActionPayload.of(MementoAction.PREVIEW_OPERATION, id));
        // The preview holds both changed blocks while the world keeps the stone, so previewing
        // changes nothing.
        var preview = last(alice, PreviewSnapshotPayload.class).snapshot();
        assertEquals(2, preview.size());
        assertEquals("minecraft:stone", block(1, 64, 0));

        send(alice, MementoActionPayload.of(MementoAction.CANCEL_PREVIEW));
        // Cancelling makes a clear payload the very last thing sent.
        assertTrue(alice.connection.sent.getLast() instanceof PreviewClearPayload);
    }

    @Test
    void aMemoryIsMadeRenamedProtectedPreviewedRestoredAndDeleted() throws InterruptedException {
        // With a null id, the reply confirms the new memory by its label.
        send(alice, MementoActionPayload.of(MementoAction.CREATE_CHECKPOINT, null, "bare"));
        assertEquals("Memory saved: bare", last(alice, RestoreResultPayload.class).detail().getString());
        use(alice, 0, 63, 0);
        settle();
        send(alice, MementoActionPayload.of(MementoAction.LIST_HISTORY));
        // The only mark is the one just made.
        UUID mark = last(alice, HistoryPayload.class).marks().getFirst().checkpointId();

        send(alice, MementoActionPayload.of(MementoAction.RENAME_CHECKPOINT, mark, "before"));
        send(alice, MementoActionPayload.of(MementoAction.PROTECT_CHECKPOINT, mark));
        // Once renamed and protected, the memory cannot be deleted.
        send(alice, MementoActionPayload.of(MementoAction.DELETE_CHECKPOINT, mark));
        assertEquals("NOTE_BLOCKED", last(alice, RestoreResultPayload.class).outcome());

        send(alice, MementoActionPayload.of(MementoAction.PREVIEW_CHECKPOINT, mark));
        var preview = last(alice, CheckpointPreviewPayload.class);
        // The preview carries the new label, counts the one operation made after the memory and
        // leaves the world untouched.
        assertEquals("before", preview.label());
        assertEquals(1, preview.operations());
        assertEquals("minecraft:stone", block(0, 64, 0));

        send(alice, MementoActionPayload.of(MementoAction.RESTORE_CHECKPOINT, mark));
        // Restoring returns the world to how it was at the memory, which removes the stone.
        assertEquals("APPLIED", last(alice, RestoreResultPayload.class).outcome());
        assertEquals("minecraft:air", block(0, 64, 0));

        send(alice, MementoActionPayload.of(MementoAction.UNPROTECT_CHECKPOINT, mark));
        send(alice, MementoActionPayload.of(MementoAction.DELETE_CHECKPOINT, mark));
        assertEquals("NOTE", last(alice, RestoreResultPayload.class).outcome());
        // The history read here was sent after the delete, since the earlier one still listed the
        // mark, and it now has no marks.
        assertTrue(last(alice, HistoryPayload.class).marks().isEmpty());
    }

    @Test
    void historySavedWithTheWorldSurvivesARestart() throws Exception {
        use(alice, 0, 63, 0);
        // Saving with the world writes the history as text that names the placed block.
        server.saveEverything(false, true, true);
        assertTrue(Files.readString(worldDir.resolve("memento/history.mem")).contains("minecraft:stone"));
        Host.stop(server);
        // After a stop, the journal file exists beside the history.
        assertTrue(Files.exists(worldDir.resolve("memento/restore.journal")));

        restart();
        // After the restart the stone is still there, and the loaded history can undo it.
        assertEquals("minecraft:stone", block(0, 64, 0));
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        assertEquals("APPLIED", last(alice, RestoreResultPayload.class).outcome());
        assertEquals("minecraft:air", block(0, 64, 0));
    }

    /** Starts the stopped server again on the same world, and alice joins. */
    void restart() {
        server = Host.start(worldDir);
        alice = Host.join(server, "alice");
    }

    @Test
    void anUnreadableHistoryIsMovedAsideAndTheServerStartsEmptyAndRecords() throws Exception {
        use(alice, 0, 63, 0);
        Path history = worldDir.resolve("memento/history.mem");
        // One that does not parse, and one whose bytes cannot be read as text.
        int x = 1;
        for (byte[] unreadable : List.of("not a history\n".getBytes(), new byte[] {(byte) 0xFF, '\n'})) {
            Host.stop(server);
            Files.write(history, unreadable);

            // On restart the bad file is moved aside with its bytes intact, under a name starting
            // with history.mem.unreadable-.
            restart();
            Path aside;
            try (var folder = Files.list(history.getParent())) {
                aside = folder.filter(path -> path.getFileName().toString().startsWith("history.mem.unreadable-"))
                        .findFirst().orElseThrow();
            }
            assertArrayEquals(unreadable, Files.readAllBytes(aside));
            // Deleting the moved file lets the next round find its own, since findFirst could
            // otherwise return either one.
            Files.delete(aside);
            // The server starts with an empty history and still records: one new placement gives
            // one entry.
            assertTrue(history(alice).isEmpty());
            // x moves from 1 to 2 so the second round places onto an empty spot; clicking 1 63 0
            // again would aim at the stone already at 1 64 0.
            use(alice, x++, 63, 0);
            assertEquals(1, history(alice).size());
        }
    }

    @Test
    void anUnreadableJournalHoldsRestoresUntilTheWorldIsCheckedAndAnUnclearedEntryMarksAnInterruption()
            throws Exception {
        use(alice, 0, 63, 0);
        UUID id = operations().getFirst().id();
        Host.stop(server);
        Path journal = worldDir.resolve("memento/restore.journal");
        // A journal that does not parse.
        Files.writeString(journal, "not a journal\n");

        restart();
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        // Until the world is checked, restores are refused.
        assertEquals("BLOCKED", last(alice, RestoreResultPayload.class).outcome());
        // No level is loaded when the history loads; the retry every 100 ticks checks the world.
        ticks(100);
        send(alice, MementoActionPayload.of(MementoAction.UNDO_LATEST));
        assertEquals("APPLIED", last(alice, RestoreResultPayload.class).outcome());

        // The server stopped between noting a restore and clearing it.
        Host.stop(server);
        // A line holding the operation id, REDO and a time stands for a restore that was noted but
        // never cleared; after the restart, the first history entry reports INTERRUPTED.
        Files.writeString(journal, id + " REDO " + System.currentTimeMillis() + "\n");
        restart();
        assertEquals("INTERRUPTED", history(alice).getFirst().status());
    }

    @Test
    void leavingClosesThePlayersOpenOperation() {
        use(alice, 0, 63, 0);
        // Open right after placing, and closed by leaving without waiting for idle.
        assertTrue(operations().getFirst().isOpen());
        Host.leave(alice);
        assertTrue(operations().getFirst().isFinished());
    }
}
