/*
 * Drives MementoCore through the rules that need no game: grouping of placements into operations,
 * renaming, and MementoService's gates. Each test builds a core with the default config and an
 * in-memory history store. A hand-advanced clock and a map-backed world serve as the block reader,
 * writer and item ledger. Helpers place blocks the way a player would, writing the world first and
 * then handing the core the captured change. settle then moves time far enough that every open
 * operation closes.
 */
package io.github.jallatec.memento;

import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.GameMode;
import io.github.jallatec.memento.api.HandSlot;
import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.api.PlayerAction;
import io.github.jallatec.memento.config.MementoConfig;
import io.github.jallatec.memento.config.ServerConfig;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.history.ResourceDelta;
import io.github.jallatec.memento.persistence.InMemoryHistoryStore;
import io.github.jallatec.memento.restore.ItemLedger;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * The platform-free rules (grouping, renaming, the service's gates), through MementoCore as the server builds it,
 * on a small map world.
 */
class MementoCoreTest {

    static final DimensionRef OVERWORLD = new DimensionRef("minecraft:overworld");
    static final BlockStateSnapshot STONE = BlockStateSnapshot.of("minecraft:stone");
    final UUID alice = UUID.randomUUID();
    final UUID bob = UUID.randomUUID();
    final MapWorld world = new MapWorld();
    /**
     * The core's clock is the lambda `() -> now`, which reads this field on every call, so each
     * `now +=` in a helper moves the core's time too.
     */
    long now = 1_000_000;

    /** A world of air, as a map of the blocks set in it, and one pocket of items for everyone. */
    static final class MapWorld implements WorldStateReader, WorldMutator, ItemLedger {
        /**
         * Positions never set read as air through readState's default, so `before` in place is AIR
         * for fresh spots.
         */
        final Map<BlockPosition, BlockStateSnapshot> blocks = new HashMap<>();
        /**
         * Item counts keyed by item id and shared by every player, since no method here looks at
         * the player argument.
         */
        final Map<String, Integer> pocket = new HashMap<>();

        @Override
        public boolean canGive(UUID player, List<ItemStackSnapshot> items) {
            return true;
        }

        @Override
        public boolean canTake(UUID player, List<ItemStackSnapshot> items) {
            // Only taking can fail, and only when the shared pocket holds fewer than a requested
            // count; giving is always allowed.
            return items.stream().allMatch(item -> pocket.getOrDefault(item.itemId(), 0) >= item.count());
        }

        @Override
        public void give(UUID player, List<ItemStackSnapshot> items) {
            items.forEach(item -> pocket.merge(item.itemId(), item.count(), Integer::sum));
        }

        @Override
        public void take(UUID player, List<ItemStackSnapshot> items) {
            // Merging a negative count subtracts; a count that reaches zero stays in the map as 0.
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
            // orElseThrow cannot fire, because readState always returns a present value.
            return readState(OVERWORLD, new BlockPosition(x, y, z)).orElseThrow();
        }
    }

    MementoCore core() {
        var core = new MementoCore(MementoConfig.DEFAULT, new InMemoryHistoryStore(), () -> now);
        // Wires the same MapWorld in as the item ledger, so undo and redo move items through its
        // pocket.
        core.ledger(world);
        return core;
    }

    /** The player sets a block in the world, and the core records it as a placement. */
    void place(MementoCore core, UUID player, int x, int y, int z, BlockStateSnapshot state) {
        var position = new BlockPosition(x, y, z);
        var before = world.at(x, y, z);
        world.setState(OVERWORLD, position, state);
        // Each placement lands 100 ms after the previous event, well inside the default 2000 ms
        // related window.
        now += 100;
        // Every placement records that one item of the placed block was used up, so undoing it has
        // items to give back.
        core.recorder().capture(PendingChange.byPlayer(OVERWORLD, position, before, state, player, now,
                new ActionContext(PlayerAction.PLACE, state.blockId(), HandSlot.MAIN_HAND, position, GameMode.SURVIVAL),
                ResourceDelta.consuming(ItemStackSnapshot.of(state.blockId(), 1))));
    }

    /** Lets the open operations go idle, so they close. */
    void settle(MementoCore core) {
        // 60,000 ms is far past the default 2000 ms idle timeout, so tick closes whatever is still
        // open.
        now += 60_000;
        core.tick(now);
    }

    MementoCore builtWall() {
        var core = core();
        place(core, alice, 0, 64, 0, STONE);
        place(core, alice, 1, 64, 0, STONE);
        place(core, alice, 2, 64, 0, STONE);
        settle(core);
        return core;
    }

    @Test
    void groupingSplitsOnAFarJumpAndOnALongPause() {
        var core = core();
        place(core, alice, 0, 64, 0, STONE);
        // The second block lies 100 blocks from the first box, far beyond the default 8-block
        // spatial radius.
        place(core, alice, 100, 64, 0, STONE);
        // With the 100 ms that place adds, the gap before the third block is 5,100 ms, over the
        // 2000 ms window. The third block sits one block from the second, so only the pause can
        // separate them.
        now += 5_000;
        place(core, alice, 101, 64, 0, STONE);
        settle(core);
        // Three operations of one change each: one split for distance and one for time.
        assertEquals(List.of(1, 1, 1), core.history().finished().stream().map(Operation::size).toList());
    }

    @Test
    void anOperationIsRenamedOnlyByItsOwnerAndNeverToBlank() {
        var core = builtWall();
        var id = core.history().finished().getFirst().id();
        assertInstanceOf(RestoreResult.Applied.class, core.renameOperation(alice, id, "north wall"));
        assertEquals("north wall", core.history().find(id).orElseThrow().label());
        // Bob is not the owner, and the blank name is refused as well; the label check afterwards
        // shows that neither refusal wrote anything.
        assertInstanceOf(RestoreResult.Blocked.class, core.renameOperation(bob, id, "mine now"));
        assertInstanceOf(RestoreResult.Blocked.class, core.renameOperation(alice, id, "  "));
        assertEquals("north wall", core.history().find(id).orElseThrow().label());
    }

    @Test
    void theServiceRefusesWhenDisabledWithoutPermissionAndInSpectator() {
        var core = builtWall();
        var survival = new RequestContext(alice, OVERWORLD, GameMode.SURVIVAL, now);
        var off = new MementoService(core, new ServerConfig(false, true, true),
                PermissionSource.ALLOW_ALL);
        assertEquals(DenialReason.DISABLED, denial(off.handle(new MementoRequest.UndoLatest(), survival, world, world)));

        // This source grants every node except UNDO and ADMIN.
        PermissionSource noUndo = (player, node) -> node != MementoPermission.UNDO && node != MementoPermission.ADMIN;
        var service = new MementoService(core, ServerConfig.DEFAULT, noUndo);
        assertEquals(DenialReason.NO_PERMISSION, denial(service.handle(new MementoRequest.UndoLatest(), survival, world, world)));

        var everyone = new MementoService(core, ServerConfig.DEFAULT, PermissionSource.ALLOW_ALL);
        var spectator = new RequestContext(alice, OVERWORLD, GameMode.SPECTATOR, now);
        // The spectator gets every permission here, so the refusal comes from the game mode alone.
        assertEquals(DenialReason.GAME_MODE_NOT_ALLOWED,
                denial(everyone.handle(new MementoRequest.UndoLatest(), spectator, world, world)));
        // Looking at the history writes nothing, so a spectator may still do it.
        assertInstanceOf(MementoResponse.Operations.class,
                everyone.handle(new MementoRequest.ListOperations(alice), spectator, world, world));
        // None of the refused undos above wrote to the world; the wall's first block is still
        // stone.
        assertEquals(STONE, world.at(0, 64, 0));
    }

    static DenialReason denial(MementoResponse response) {
        // Fails the test unless the response is Denied, and otherwise returns its reason.
        return assertInstanceOf(MementoResponse.Denied.class, response).reason();
    }
}
