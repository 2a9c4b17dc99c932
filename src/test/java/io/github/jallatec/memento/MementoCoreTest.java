package io.github.jallatec.memento;

import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.GameMode;
import io.github.jallatec.memento.api.HandSlot;
import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.api.PlayerAction;
import io.github.jallatec.memento.checkpoint.CheckpointPreviewResult;
import io.github.jallatec.memento.checkpoint.CheckpointRefusal;
import io.github.jallatec.memento.checkpoint.CheckpointRestoreResult;
import io.github.jallatec.memento.checkpoint.CheckpointResult;
import io.github.jallatec.memento.config.MementoConfig;
import io.github.jallatec.memento.grouping.BoundaryReason;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.ResourceDelta;
import io.github.jallatec.memento.persistence.FileHistoryStore;
import io.github.jallatec.memento.persistence.FileRestoreIntentJournal;
import io.github.jallatec.memento.persistence.HistoryFormatException;
import io.github.jallatec.memento.persistence.HistoryStore;
import io.github.jallatec.memento.persistence.InMemoryHistoryStore;
import io.github.jallatec.memento.persistence.RestoreIntentJournal;
import io.github.jallatec.memento.preview.PreviewMode;
import io.github.jallatec.memento.preview.PreviewResult;
import io.github.jallatec.memento.restore.ItemLedger;
import io.github.jallatec.memento.restore.RestoreDirection;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.RestoreResult;
import io.github.jallatec.memento.restore.WorldMutator;
import io.github.jallatec.memento.restore.WorldStateReader;
import io.github.jallatec.memento.server.DenialReason;
import io.github.jallatec.memento.server.MementoPermission;
import io.github.jallatec.memento.server.MementoRequest;
import io.github.jallatec.memento.server.MementoResponse;
import io.github.jallatec.memento.server.MementoService;
import io.github.jallatec.memento.server.PermissionSource;
import io.github.jallatec.memento.server.RequestContext;
import io.github.jallatec.memento.tracking.PendingChange;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The platform-free jobs, through MementoCore as the server builds it, on a small map world. */
class MementoCoreTest {

    static final DimensionRef OVERWORLD = new DimensionRef("minecraft:overworld");
    static final BlockStateSnapshot STONE = BlockStateSnapshot.of("minecraft:stone");
    static final BlockStateSnapshot DIRT = BlockStateSnapshot.of("minecraft:dirt");
    final UUID alice = UUID.randomUUID();
    final UUID bob = UUID.randomUUID();
    final MapWorld world = new MapWorld();
    long now = 1_000_000;

    /** A world of air, as a map of the blocks set in it, and one pocket of items for everyone. */
    static final class MapWorld implements WorldStateReader, WorldMutator, ItemLedger {
        final Map<BlockPosition, BlockStateSnapshot> blocks = new HashMap<>();
        final Map<String, Integer> pocket = new HashMap<>();

        @Override
        public boolean canGive(UUID player, List<ItemStackSnapshot> items) {
            return true;
        }

        @Override
        public boolean canTake(UUID player, List<ItemStackSnapshot> items) {
            return items.stream().allMatch(item -> pocket.getOrDefault(item.itemId(), 0) >= item.count());
        }

        @Override
        public void give(UUID player, List<ItemStackSnapshot> items) {
            items.forEach(item -> pocket.merge(item.itemId(), item.count(), Integer::sum));
        }

        @Override
        public void take(UUID player, List<ItemStackSnapshot> items) {
            items.forEach(item -> pocket.merge(item.itemId(), -item.count(), Integer::sum));
        }

        @Override
        public Optional<BlockStateSnapshot> readState(DimensionRef dimension, BlockPosition position) {
            return Optional.of(blocks.getOrDefault(position, BlockStateSnapshot.AIR));
        }

        @Override
        public boolean holdsBlockEntity(DimensionRef dimension, BlockPosition position) {
            return false;
        }

        @Override
        public boolean setState(DimensionRef dimension, BlockPosition position, BlockStateSnapshot state) {
            blocks.put(position, state);
            return true;
        }

        BlockStateSnapshot at(int x, int y, int z) {
            return readState(OVERWORLD, new BlockPosition(x, y, z)).orElseThrow();
        }
    }

    MementoCore core(HistoryStore store) {
        var core = new MementoCore(MementoConfig.DEFAULT, store, () -> now);
        core.ledger(world);
        return core;
    }

    /** The player sets a block in the world, and the core records it as a placement. */
    void place(MementoCore core, UUID player, int x, int y, int z, BlockStateSnapshot state) {
        var position = new BlockPosition(x, y, z);
        var before = world.at(x, y, z);
        world.setState(OVERWORLD, position, state);
        now += 100;
        core.recorder().capture(PendingChange.byPlayer(OVERWORLD, position, before, state, player, now,
                new ActionContext(PlayerAction.PLACE, state.blockId(), HandSlot.MAIN_HAND, position, GameMode.SURVIVAL),
                ResourceDelta.consuming(ItemStackSnapshot.of(state.blockId(), 1))));
    }

    /** Lets the open operations go idle, so they close. */
    void settle(MementoCore core) {
        now += 60_000;
        core.tick(now);
    }

    MementoCore builtWall() {
        var core = core(new InMemoryHistoryStore());
        place(core, alice, 0, 64, 0, STONE);
        place(core, alice, 1, 64, 0, STONE);
        place(core, alice, 2, 64, 0, STONE);
        settle(core);
        return core;
    }

    @Test
    void capturedChangesFormOneOperationThatClosesOnIdle() {
        var core = core(new InMemoryHistoryStore());
        place(core, alice, 0, 64, 0, STONE);
        place(core, alice, 1, 64, 0, STONE);
        Operation open = core.history().all().getLast();
        assertTrue(open.isOpen());
        assertEquals(2, open.size());
        settle(core);
        assertEquals(1, core.history().finished().size());
        assertTrue(core.history().finished().getFirst().isFinished());
    }

    @Test
    void groupingSplitsOnAFarJumpAndOnALongPause() {
        var core = core(new InMemoryHistoryStore());
        place(core, alice, 0, 64, 0, STONE);
        place(core, alice, 100, 64, 0, STONE);
        now += 5_000;
        place(core, alice, 101, 64, 0, STONE);
        settle(core);
        assertEquals(List.of(1, 1, 1), core.history().finished().stream().map(Operation::size).toList());
    }

    @Test
    void undoLatestAndRedoLatestRewriteTheWorld() {
        var core = builtWall();
        var undone = assertInstanceOf(RestoreResult.Applied.class, core.undoLatest(alice, OVERWORLD, world, world));
        assertEquals(3, undone.blocksRestored());
        assertTrue(world.at(1, 64, 0).isAir());
        assertEquals(3, world.pocket.get("minecraft:stone"));
        var redone = assertInstanceOf(RestoreResult.Applied.class, core.redoLatest(alice, OVERWORLD, world, world));
        assertEquals(RestoreDirection.REDO, redone.direction());
        assertEquals(STONE, world.at(1, 64, 0));
        assertInstanceOf(RestoreResult.Applied.class, core.undoLatest(alice, OVERWORLD, world, world));
        assertInstanceOf(RestoreResult.Blocked.class, core.undoLatest(alice, OVERWORLD, world, world));
    }

    @Test
    void undoLeavesAloneWhatAnotherPlayerChangedSince() {
        var core = builtWall();
        place(core, bob, 1, 64, 0, DIRT);
        settle(core);
        var result = assertInstanceOf(RestoreResult.Applied.class, core.undoLatest(alice, OVERWORLD, world, world));
        assertEquals(2, result.blocksRestored());
        assertEquals(1, result.blocksSkipped());
        assertEquals(DIRT, world.at(1, 64, 0));
        assertTrue(world.at(0, 64, 0).isAir());
    }

    @Test
    void previewReportsTheUndoAndChangesNothing() {
        var core = builtWall();
        var id = core.history().finished().getFirst().id();
        var ready = assertInstanceOf(PreviewResult.Ready.class, core.preview(
                new RestoreRequest(alice, OVERWORLD, id), RestoreDirection.UNDO, world, PreviewMode.FULL));
        assertEquals(3, ready.snapshot().summary().safe());
        assertEquals(STONE, world.at(2, 64, 0));
    }

    @Test
    void anOperationIsRenamedOnlyByItsOwnerAndNeverToBlank() {
        var core = builtWall();
        var id = core.history().finished().getFirst().id();
        assertInstanceOf(RestoreResult.Applied.class, core.renameOperation(alice, id, "north wall"));
        assertEquals("north wall", core.history().find(id).orElseThrow().label());
        assertInstanceOf(RestoreResult.Blocked.class, core.renameOperation(bob, id, "mine now"));
        assertInstanceOf(RestoreResult.Blocked.class, core.renameOperation(alice, id, "  "));
        assertEquals("north wall", core.history().find(id).orElseThrow().label());
    }

    @Test
    void aCheckpointIsKeptNamedProtectedPreviewedRestoredAndDeleted() {
        var core = core(new InMemoryHistoryStore());
        var mark = assertInstanceOf(CheckpointResult.Ok.class, core.createCheckpoint(alice, OVERWORLD, "bare", now))
                .checkpoint().id();
        place(core, alice, 0, 64, 0, STONE);
        settle(core);
        place(core, alice, 0, 65, 0, DIRT);
        settle(core);

        assertInstanceOf(CheckpointResult.Ok.class, core.renameCheckpoint(alice, mark, "before the tower"));
        assertEquals("before the tower", core.checkpointsOf(alice).getFirst().label());
        assertInstanceOf(CheckpointResult.Ok.class, core.protectCheckpoint(alice, mark, true));
        var refused = assertInstanceOf(CheckpointResult.Refused.class, core.deleteCheckpoint(alice, mark));
        assertEquals(CheckpointRefusal.PROTECTED, refused.reason());

        var preview = assertInstanceOf(CheckpointPreviewResult.Ready.class,
                core.previewCheckpoint(alice, OVERWORLD, mark, world, PreviewMode.FULL));
        assertEquals(2, preview.preview().operationCount());
        assertEquals(STONE, world.at(0, 64, 0));

        var restored = assertInstanceOf(CheckpointRestoreResult.Applied.class,
                core.restoreCheckpoint(alice, OVERWORLD, mark, world, world));
        assertTrue(restored.isClean());
        assertTrue(world.at(0, 64, 0).isAir() && world.at(0, 65, 0).isAir());

        assertInstanceOf(CheckpointResult.Ok.class, core.protectCheckpoint(alice, mark, false));
        assertInstanceOf(CheckpointResult.Ok.class, core.deleteCheckpoint(alice, mark));
        assertTrue(core.checkpointsOf(alice).isEmpty());
    }

    @Test
    void aSavedHistoryLoadsBackAndAnUnreadableOneIsQuarantined(@TempDir Path folder) throws Exception {
        var file = folder.resolve("memento").resolve("history.mem");
        var store = new FileHistoryStore(file);
        var core = core(store);
        place(core, alice, 0, 64, 0, STONE);
        core.save();
        assertFalse(Files.exists(file.resolveSibling("history.mem.tmp")));

        var loaded = core(new FileHistoryStore(file));
        loaded.load();
        assertEquals(core.history().finished().getFirst().id(), loaded.history().finished().getFirst().id());
        assertInstanceOf(RestoreResult.Applied.class, loaded.undoLatest(alice, OVERWORLD, world, world));

        Files.writeString(file, "not a history\n");
        assertThrows(HistoryFormatException.class, () -> core(new FileHistoryStore(file)).load());
        Path aside = store.quarantine();
        assertFalse(Files.exists(file));
        assertEquals("not a history", Files.readString(aside).strip());
        assertTrue(new FileHistoryStore(folder.resolve("none")).load().operations().isEmpty());
    }

    @Test
    void aRestoreWhoseJournalEntryWasNeverClearedComesBackInterrupted(@TempDir Path folder) throws Exception {
        var file = folder.resolve("history.mem");
        var journalFile = folder.resolve("restore.journal");
        var first = core(new FileHistoryStore(file));
        assertEquals(RestoreIntentJournal.State.ABSENT, new FileRestoreIntentJournal(journalFile).state());
        var journal = new FileRestoreIntentJournal(journalFile);
        assertEquals(RestoreIntentJournal.State.CLEAN, journal.state());
        first.restoreJournal(journal);
        place(first, alice, 0, 64, 0, STONE);
        first.save();
        var id = first.history().finished().getFirst().id();
        // The server dies after noting the restore and before clearing it.
        journal.beginning(id, "UNDO", now);

        var second = core(new FileHistoryStore(file));
        var reopened = new FileRestoreIntentJournal(journalFile);
        assertEquals(RestoreIntentJournal.State.OPEN, reopened.state());
        second.restoreJournal(reopened);
        second.load();
        assertTrue(second.history().find(id).orElseThrow().wasInterrupted());

        Files.writeString(journalFile, "garbage\n");
        assertEquals(RestoreIntentJournal.State.MALFORMED, new FileRestoreIntentJournal(journalFile).state());
    }

    @Test
    void theServiceRefusesWhenDisabledWithoutPermissionAndInSpectator() {
        var core = builtWall();
        var survival = new RequestContext(alice, OVERWORLD, GameMode.SURVIVAL, now);
        var off = new MementoService(core, new io.github.jallatec.memento.config.ServerConfig(false, true, true),
                PermissionSource.ALLOW_ALL);
        assertEquals(DenialReason.DISABLED, denial(off.handle(new MementoRequest.UndoLatest(), survival, world, world)));

        PermissionSource noUndo = (player, node) -> node != MementoPermission.UNDO && node != MementoPermission.ADMIN;
        var service = new MementoService(core, io.github.jallatec.memento.config.ServerConfig.DEFAULT, noUndo);
        assertEquals(DenialReason.NO_PERMISSION, denial(service.handle(new MementoRequest.UndoLatest(), survival, world, world)));

        var everyone = new MementoService(core, io.github.jallatec.memento.config.ServerConfig.DEFAULT, PermissionSource.ALLOW_ALL);
        var spectator = new RequestContext(alice, OVERWORLD, GameMode.SPECTATOR, now);
        assertEquals(DenialReason.GAME_MODE_NOT_ALLOWED,
                denial(everyone.handle(new MementoRequest.UndoLatest(), spectator, world, world)));
        // Looking at the history writes nothing, so a spectator may still do it.
        assertInstanceOf(MementoResponse.Operations.class,
                everyone.handle(new MementoRequest.ListOperations(alice), spectator, world, world));
        assertEquals(STONE, world.at(0, 64, 0));
    }

    static DenialReason denial(MementoResponse response) {
        return assertInstanceOf(MementoResponse.Denied.class, response).reason();
    }
}
