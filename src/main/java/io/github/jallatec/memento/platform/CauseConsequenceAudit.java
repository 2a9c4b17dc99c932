package io.github.jallatec.memento.platform;

import com.mojang.authlib.GameProfile;

import io.github.jallatec.memento.MementoCore;
import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.ChangeCause;
import io.github.jallatec.memento.history.Change;
import io.github.jallatec.memento.history.HistoryManager;
import io.github.jallatec.memento.history.Operation;
import io.github.jallatec.memento.restore.RestoreRequest;
import io.github.jallatec.memento.restore.RestoreResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Checks, against real game mechanisms, whether {@code ActionScope}'s write
 * depth separates player work from what the game did because of it.
 *
 * <p>It drives genuine mechanisms — vanilla items used through the real game
 * mode manager, a real explosion, a real fluid — and for each one prints how
 * many recorded changes are direct and how many are consequences, how many
 * blocks changed without being recorded, how many positions are restorable,
 * and what undoing the operation did.</p>
 *
 * <p>Gated behind {@value #FLAG}.</p>
 */
public final class CauseConsequenceAudit {

    /** Arms the audit. */
    public static final String FLAG = "memento.causeAudit";

    /** Prefix for every result line in the server log. */
    public static final String ROW = "[MEMENTO CAUSE] ";

    private record Scenario(String name, BiConsumer<ServerLevel, ServerPlayer> action) {}

    /**
     * One mechanism per scenario, each at its own spot, cleared before it runs.
     */
    private static final List<Scenario> SCENARIOS = List.of(
            new Scenario("door / multi-block placement", CauseConsequenceAudit::door),
            new Scenario("falling block", CauseConsequenceAudit::fallingBlock),
            new Scenario("piston movement", CauseConsequenceAudit::piston),
            new Scenario("redstone-triggered state change", CauseConsequenceAudit::redstone),
            new Scenario("fluid propagation", CauseConsequenceAudit::fluid),
            new Scenario("explosion consequences", CauseConsequenceAudit::explosion));

    /** Ticks between setting a scenario up and reading its history back. */
    private static final int TICKS_BETWEEN_PHASES = 25;

    /**
     * Audit progress is kept across server ticks in these static fields, so the audit runs at most
     * once per server.
     */
    private static int ticks;
    private static int phase;
    private static boolean settingUp = true;
    private static int historyBefore;
    private static ServerPlayer player;
    private static boolean finished;

    private CauseConsequenceAudit() {}

    /** Whether the audit should drive this server. */
    private static final boolean REQUESTED = Boolean.getBoolean(FLAG);

    /** Whether the audit should drive this server. */
    public static boolean requested() {
        return REQUESTED;
    }

    /** Called from the server tick. Does nothing unless {@value #FLAG} was set. */
    public static void tick(MinecraftServer server) {
        if (finished || !requested()) {
            return;
        }
        // A warm-up period before any step. Counting ticks from one, the first step runs on the
        // 65th tick and then every 25, so each scenario takes 50 ticks for setup plus read.
        if (ticks++ < 40) {
            return;
        }
        if ((ticks - 40) % TICKS_BETWEEN_PHASES != 0) {
            return;
        }
        try {
            step(server);
        } catch (Throwable failure) {
            MementoLog.error("cause audit failed", failure);
            System.out.println(ROW + "FAILED " + failure);
            finished = true;
            server.halt(false);
        }
    }

    private static void step(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // The fake player is made lazily on the first step and reused for every scenario.
        if (player == null) {
            player = actor(server, level);
            System.out.println(ROW + "acting as " + player.getUUID());
        }

        if (phase >= SCENARIOS.size()) {
            System.out.println(ROW + "AUDIT COMPLETE");
            System.out.flush();
            finished = true;
            server.halt(false);
            return;
        }
        Scenario scenario = SCENARIOS.get(phase);

        // Each scenario takes two steps. The first sets it up and acts. The second, 25 ticks
        // later, reads back, so falling, spreading and piston movement have had ticks to happen.
        if (settingUp) {
            clear(level, phase);
            // The count of the actor's operations is taken just before the action, so the read
            // step can tell whether anything new was recorded.
            historyBefore = history().operationsOf(player.getUUID()).size();
            scenario.action().accept(level, player);
            settingUp = false;
            return;
        }

        // The action already happened; let the core finish its pending work
        // before reading what it recorded.
        settle();
        read(scenario.name(), level);
        settingUp = true;
        phase++;
    }

    /** Prints how one mechanism's changes were classified and what undoing them did. */
    private static void read(String name, ServerLevel level) {
        List<Operation> recorded = new ArrayList<>();
        for (Operation operation : history().all()) {
            if (operation.player().equals(player.getUUID())) {
                recorded.add(operation);
            }
        }
        if (recorded.size() <= historyBefore) {
            // Nothing recorded at all. That is not evidence either way, and is
            // reported as such.
            System.out.println(ROW + name + " | 0 | 0 | 0 | UNVERIFIED "
                    + "- nothing was recorded at all, so this build cannot classify it either way");
            System.out.flush();
            return;
        }

        // The player's newest operation is taken as this scenario's.
        Operation operation = recorded.getLast();
        int direct = 0;
        int consequences = 0;
        for (Change change : operation.changes()) {
            // Causes other than these two are counted in neither column.
            if (change.cause() == ChangeCause.PLAYER_DIRECT) {
                direct++;
            } else if (change.cause() == ChangeCause.SYSTEM_CONSEQUENCE) {
                consequences++;
            }
        }
        int restorablePositions = operation.restorablePositions().size();

        // Non-air blocks at the spot that the operation has no change for.
        int unrecorded = worldChangesOutsideTheOperation(level, operation);

        // Undo the operation and report what the restore did.
        RestoreResult undone = core().undo(
                new RestoreRequest(player.getUUID(), Dimensions.of(level), operation.id()),
                world(), world());
        String outcome = switch (undone) {
            case RestoreResult.Applied applied -> applied.blocksRestored() + " restored, "
                    + applied.blocksSkipped() + " left alone";
            // Each distinct issue type once.
            case RestoreResult.Blocked blocked -> "refused: " + blocked.issues().stream()
                    .map(issue -> issue.type().name())
                    .distinct()
                    .reduce((first, second) -> first + "/" + second)
                    .orElse("no reason given");
            case RestoreResult.Failed failed -> "the world rejected a verified write: " + failed.detail();
        };

        // More restorable positions than direct changes means a consequence
        // ended up in the restorable set.
        boolean safe = restorablePositions <= direct;
        System.out.println(ROW + name
                + " | " + direct
                + " | " + consequences + " (+" + unrecorded + " changed but unrecorded)"
                + " | " + restorablePositions
                + " | " + outcome
                + (safe ? "" : " | BROKEN: a consequence ended up in the restorable set"));
        System.out.flush();
    }

    /**
     * Counts non-air blocks around the current spot that the operation has no
     * change for.
     */
    private static int worldChangesOutsideTheOperation(ServerLevel level, Operation operation) {
        // The scanned box is x and z from -4 to 4 and y from 0 to 5 above the floor: 9 by 9 by 6,
        // which is 486 positions.
        BlockPos centre = spot(phase);
        int outside = 0;
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = 0; y <= 5; y++) {
                    BlockPos position = centre.offset(x, y, z);
                    if (level.getBlockState(position).isAir()) {
                        continue;
                    }
                    // Positions are compared coordinate by coordinate because a change's position
                    // is not a BlockPos.
                    boolean known = operation.changes().stream().anyMatch(change ->
                            change.position().x() == position.getX()
                                    && change.position().y() == position.getY()
                                    && change.position().z() == position.getZ());
                    if (!known) {
                        outside++;
                    }
                }
            }
        }
        return outside;
    }

    // --------------------------------------------------------------------- //
    // The mechanisms. Each one is a vanilla use through the real game mode  //
    // manager, not a setBlock pretending to be a door.                      //
    // --------------------------------------------------------------------- //

    private static void door(ServerLevel level, ServerPlayer actor) {
        // Two air blocks above the floor give room for both halves of the door.
        BlockPos floor = spot(0);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        use(level, actor, floor, new ItemStack(net.minecraft.world.item.Items.OAK_DOOR));
    }

    private static void fallingBlock(ServerLevel level, ServerPlayer actor) {
        BlockPos floor = spot(1);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        for (int y = 1; y <= 4; y++) {
            level.setBlock(floor.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // A temporary support to place the sand on.
        level.setBlock(floor.above(4), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        use(level, actor, floor.above(4), new ItemStack(net.minecraft.world.item.Items.SAND));
        // Remove the support so the sand falls.
        level.setBlock(floor.above(4), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static void piston(ServerLevel level, ServerPlayer actor) {
        BlockPos floor = spot(2);
        // Room for the piston, a block east of it to push, and air beyond that.
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.above().east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.above().east(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        use(level, actor, floor, new ItemStack(net.minecraft.world.item.Items.PISTON));
        // Power the piston with a redstone block on its west side; any movement
        // is the game's work, not a second thing the player did.
        level.setBlock(floor.above().west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static void redstone(ServerLevel level, ServerPlayer actor) {
        BlockPos floor = spot(3);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(floor.east(), Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        use(level, actor, floor, new ItemStack(net.minecraft.world.item.Items.LEVER));
        // Now throw it, as a second vanilla use on the lever.
        BlockPos lever = floor.above();
        // An empty-handed use on the placed lever toggles it.
        actor.gameMode.useItemOn(actor, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(lever), Direction.UP, lever, false));
    }

    private static void fluid(ServerLevel level, ServerPlayer actor) {
        BlockPos floor = spot(4);
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                level.setBlock(floor.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(floor.offset(x, 1, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // One source; any spread is the game's work, not the player's.
        use(level, actor, floor, new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET));
    }

    private static void explosion(ServerLevel level, ServerPlayer actor) {
        BlockPos floor = spot(5);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                level.setBlock(floor.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(floor.offset(x, 1, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(floor.offset(x, 2, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // The TNT is used on the dirt layer at floor plus one, so it lands at floor plus two,
        // which is where the explosion is set off.
        use(level, actor, floor.above(), new ItemStack(net.minecraft.world.item.Items.TNT));
        // Remove the placed TNT and explode at its position.
        BlockPos tnt = floor.above(2);
        level.setBlock(tnt, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The explosion has no source entity, so nothing ties it to the player.
        level.explode(null, tnt.getX() + 0.5, tnt.getY() + 0.5, tnt.getZ() + 0.5, 4.0f,
                Level.ExplosionInteraction.TNT);
    }

    /** A real right-click on a block, with the item in hand. */
    private static void use(ServerLevel level, ServerPlayer actor, BlockPos on, ItemStack held) {
        // Stands the player three blocks above the target before the use.
        actor.setPos(on.getX() + 0.5, on.getY() + 3, on.getZ() + 0.5);
        actor.setItemInHand(InteractionHand.MAIN_HAND, held);
        actor.gameMode.useItemOn(actor, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false));
    }

    // A separate spot per phase, 16 blocks apart.
    private static BlockPos spot(int index) {
        // Example: spot(2) is (232, 150, 200). The cleared box reaches 4 blocks each way, so spots
        // 16 apart never overlap.
        return new BlockPos(200 + index * 16, FLOOR_Y, 200);
    }

    private static final int FLOOR_Y = 150;

    private static void clear(ServerLevel level, int index) {
        BlockPos centre = spot(index);
        // The chunk is loaded before any block in it is written or read.
        level.getChunk(centre);
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // This clears from y -1 to 6, one layer below and above the 0 to 5 range that the
                // unrecorded count scans.
                for (int y = -1; y <= 6; y++) {
                    level.setBlock(centre.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    private static ServerPlayer actor(MinecraftServer server, ServerLevel level) {
        // A fixed UUID lets the read step pick out this player's operations from the whole
        // history.
        ServerPlayer created = new ServerPlayer(server, level,
                new GameProfile(
                        UUID.fromString("00000000-0000-0000-0000-0000000ca05e"), "MementoCause"),
                ClientInformation.createDefault());
        created.gameMode.setLevel(level);
        // The fake player is not in the server's player list, so the ledger resolves its UUID
        // directly and every other UUID through the list.
        MementoServer.active().ifPresent(memento -> memento.core().ledger(
                new InventoryLedger(uuid -> uuid.equals(created.getUUID())
                        ? created : server.getPlayerList().getPlayer(uuid))));
        return created;
    }

    private static HistoryManager history() {
        return core().history();
    }

    private static MementoCore core() {
        return MementoServer.active().orElseThrow().core();
    }

    private static LevelWorldAccess world() {
        return MementoServer.active().orElseThrow().world();
    }

    /** Ticks the core at a time far enough ahead that its pending work completes. */
    private static void settle() {
        // 600,000 ms is ten minutes past now, so any delay the core is waiting on has already
        // expired.
        core().tick(System.currentTimeMillis() + 600_000L);
    }
}
