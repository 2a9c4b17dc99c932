package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.MementoCore;
import io.github.jallatec.memento.MementoLog;
import io.github.jallatec.memento.api.ActionContext;
import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.api.PlayerAction;
import io.github.jallatec.memento.config.MementoConfig;
import io.github.jallatec.memento.config.ServerConfig;
import io.github.jallatec.memento.history.HistoryReconciler;
import io.github.jallatec.memento.history.ResourceDelta;
import io.github.jallatec.memento.persistence.FileHistoryStore;
import io.github.jallatec.memento.persistence.FileRestoreIntentJournal;
import io.github.jallatec.memento.persistence.HistoryFormatException;
import io.github.jallatec.memento.restore.RestoreResult;
import io.github.jallatec.memento.restore.SafetyIssueType;
import io.github.jallatec.memento.server.DenialReason;
import io.github.jallatec.memento.server.MementoRequest;
import io.github.jallatec.memento.server.MementoResponse;
import io.github.jallatec.memento.server.MementoService;
import io.github.jallatec.memento.server.RequestContext;
import io.github.jallatec.memento.tracking.DuplicateGuard;
import io.github.jallatec.memento.tracking.PendingChange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The running MEMENTO instance for one Minecraft server.
 *
 * <p>It is created when the server starts and dropped when it stops.
 *
 * <p>The static entry points below let other classes reach the active instance without holding a
 * reference to it, and do nothing when no server is running.
 */
public final class MementoServer {

    /** Where history is saved, relative to the world folder. */
    private static final String HISTORY_DIRECTORY = "memento";
    /**
     * Combined with HISTORY_DIRECTORY in start(), this gives the path <world
     * root>/memento/history.mem.
     */
    private static final String HISTORY_FILE = "history.mem";

    /** The active instance, or {@code null} when no server is running. */
    private static MementoServer instance;

    private final MinecraftServer server;
    private final MementoCore core;
    private final FileHistoryStore store;
    private final LevelWorldAccess world;
    private final MementoService service;
    /**
     * captureOnServer asks it with the current server tick, dimension, block and before/after
     * states. A change it reports as a duplicate is dropped before reaching the recorder.
     */
    private final DuplicateGuard duplicateGuard = new DuplicateGuard();

    private MementoServer(MinecraftServer server, FileHistoryStore store) {
        this.server = server;
        this.store = store;
        this.core = new MementoCore(MementoConfig.DEFAULT, store);
        // The restore journal sits beside the history file in the same folder, so both are found
        // from the world path alone.
        this.core.restoreJournal(
                new FileRestoreIntentJournal(store.file().resolveSibling("restore.journal")));
        this.core.ledger(new InventoryLedger(server));
        this.world = new LevelWorldAccess(server);
        this.service = new MementoService(
                core,
                ServerConfig.DEFAULT,
                new VanillaPermissions(server));
    }

    /** The instance of the server that is running, if any. */
    public static Optional<MementoServer> active() {
        return Optional.ofNullable(instance);
    }

    /** The engine core, for server-side code that needs to operate on the history directly. */
    public MementoCore core() {
        return core;
    }

    /** The world access adapter, for server-side code that needs ledger reconciliation. */
    public LevelWorldAccess world() {
        return world;
    }

    /** A new world is opening: build its engine and load any history saved for it. */
    public static void start(MinecraftServer server) {
        var file = server.getWorldPath(LevelResource.ROOT)
                .resolve(HISTORY_DIRECTORY).resolve(HISTORY_FILE);
        var started = new MementoServer(server, new FileHistoryStore(file));
        // Published before loading, so the instance stays active even when loading fails below.
        // The catch moves the file aside and leaves it running with an empty history.
        instance = started;
        try {
            started.core.load();
            // Order: load, then reconcile against the world, then compact. If load throws, neither
            // of the later steps runs.
            started.reconcileAgainstWorld();
            started.core.compact();
        } catch (HistoryFormatException | IOException unreadable) {
            started.quarantine(unreadable);
        }
    }

    /** The world is closing: save what was recorded and forget the server. */
    public static void stop() {
        var current = instance;
        if (current == null) {
            return;
        }
        // Compacted before the final save so the written file holds the compacted history. The
        // instance is cleared only after saving, and from then on every static entry point does
        // nothing.
        current.core.compact();
        current.flush();
        instance = null;
    }

    /** The world is being saved: make sure nothing recorded so far is lost. */
    public static void saveWithWorld() {
        var current = instance;
        if (current != null) {
            current.flush();
        }
    }

    /**
     * Judge any restore whose outcome is unknown against the block now in the world, and account it.
     * Reports the reconciliations to the server log.
     *
     * @return whether nothing is left awaiting reconciliation.
     */
    public boolean reconcileAgainstWorld() {
        for (var outcome : core.reconcile(world)) {
            MementoLog.warn("[MEMENTO RECOVERY] an interrupted restore was reconciled: {}", outcome);
        }
        return !core.awaitingReconciliation();
    }

    /**
     * At the standard 20 ticks per second this is about every five seconds.
     */
    private static final int RECONCILIATION_RETRY_TICKS = 100;

    private int ticksSinceReconciliationAttempt;

    /** Retry reconciliation periodically while some restore is still unresolved. */
    private void retryReconciliation() {
        // The counter advances on every tick, even with nothing pending. The first check happens
        // on the 100th call.
        if (++ticksSinceReconciliationAttempt < RECONCILIATION_RETRY_TICKS) {
            return;
        }
        ticksSinceReconciliationAttempt = 0;
        if (core.awaitingReconciliation()) {
            reconcileAgainstWorld();
        }
    }

    /** One server tick: drive the engine's clock and the optional test harnesses. */
    public static void tick() {
        var current = instance;
        if (current != null) {
            // The engine clock is wall-clock milliseconds, not the server tick count.
            current.core.tick(System.currentTimeMillis());
            current.retryReconciliation();
            // The benchmark and two-client host return at once unless their system property is
            // set.
            MementoRuntimeCheck.tick(current.server);
            TwoClientHost.tick(current.server);
            TickCostBenchmark.tick(current.server);
            CrashRecoveryScenario.tick(current.server);
            CauseConsequenceAudit.tick(current.server);
        }
    }

    /**
     * Capture one block change made by a player action, on the server side only. Changes that did
     * not succeed or left the block state unchanged are ignored.
     */
    static void capture(Player player, Level level, BlockPos position, BlockState stateBefore,
            boolean committed, PlayerAction action, InteractionHand hand, ResourceDelta delta) {
        var current = instance;
        // Any missing argument drops the capture silently.
        if (current == null || player == null || level == null
                || position == null || stateBefore == null) {
            return;
        }
        // Client-side levels are ignored; only the server world is recorded.
        if (level.isClientSide()) {
            return;
        }
        current.captureOnServer(player, level, position, stateBefore, committed, action, hand, delta);
    }

    /**
     * Capture a block change that followed from a player's action rather than being the action
     * itself. It is recorded as a consequence, with no resource delta.
     */
    static void captureConsequence(Player player, Level level, BlockPos position,
            BlockState stateBefore, PlayerAction action, InteractionHand hand) {
        var current = instance;
        if (current == null || player == null || level == null
                || position == null || stateBefore == null) {
            return;
        }
        if (level.isClientSide()) {
            return;
        }
        // Passed as committed with a null delta; the null delta is what marks it a consequence in
        // captureOnServer.
        current.captureOnServer(player, level, position, stateBefore, true, action, hand, null);

    }

    /** Open the span of one player action in the recorder. */
    static void beginAction(Player player) {
        var current = instance;
        if (current != null && player != null) {
            current.core.recorder().beginAction(player.getUUID());
        }
    }

    /** Close the span of one player action in the recorder. */
    static void endAction(Player player) {
        var current = instance;
        if (current != null && player != null) {
            current.core.recorder().endAction(player.getUUID());
        }
    }

    /** The player has left the server. */
    public static void playerLeft(ServerPlayer player) {
        var current = instance;
        if (current != null && player != null) {
            current.core.onPlayerLeft(player.getUUID());
        }
    }

    /** A player's interaction has ended; only reported to the engine on the server side. */
    public static void interactionBreak(Player player) {
        var current = instance;
        if (current != null && player != null) {
            if (!player.level().isClientSide()) {
                current.core.onInteractionBreak(player.getUUID());
            }
        }
    }

    private void captureOnServer(Player player, Level level, BlockPos position, BlockState stateBefore,
            boolean committed, PlayerAction action, InteractionHand hand, ResourceDelta delta) {
        if (!committed) {
            return;
        }
        // A null delta is the only consequence marker, so a player-action capture must pass a
        // non-null delta.
        boolean isConsequence = delta == null;
        var before = BlockStates.snapshot(stateBefore);
        // The after state is read from the level now, so callers must invoke capture after the
        // change has been applied.
        var after = BlockStates.snapshot(level.getBlockState(position));
        // Identical before and after snapshots leave nothing to undo, so no change is recorded.
        if (before.equals(after)) {
            return;
        }
        var dimension = Dimensions.of(level);
        var block = Positions.of(position);
        if (duplicateGuard.isDuplicate(server.getTickCount(), dimension, block, before, after)) {
            return;
        }
        var context = Contexts.of(action, player, hand);
        core.recorder().capture(isConsequence
                ? PendingChange.consequenceOf(dimension, block, before, after, player.getUUID(),
                        System.currentTimeMillis(), context)
                : PendingChange.byPlayer(dimension, block, before, after, player.getUUID(),
                        System.currentTimeMillis(), context, delta));
    }

    /** Answer a request from {@code player}, when this server is running. */
    public static MementoResponse handle(ServerPlayer player, MementoRequest request) {
        var current = instance;
        if (current == null) {
            return new MementoResponse.Denied(DenialReason.DISABLED, "MEMENTO is not running for this world");
        }
        var context = new RequestContext(player.getUUID(), Dimensions.of(player.level()),
                Contexts.gameModeOf(player), System.currentTimeMillis());
        // The same LevelWorldAccess is passed for both world parameters of the service.
        return current.service.handle(request, context, current.world, current.world);
    }

    /** Undo the latest action of {@code player}. Returns the refusal when it is not restored. */
    public static RestoreResult undoLatest(ServerPlayer player) {
        var response = handle(player, new MementoRequest.UndoLatest());
        // Every response other than Restored becomes a PERMISSION_DENIED refusal, including a
        // DISABLED denial.
        return response instanceof MementoResponse.Restored restored
                ? restored.result()
                : RestoreResult.Blocked.refused(SafetyIssueType.PERMISSION_DENIED, describe(response));
    }

    /** Redo the latest undone action of {@code player}. Returns the refusal when it is not restored. */
    public static RestoreResult redoLatest(ServerPlayer player) {
        var response = handle(player, new MementoRequest.RedoLatest());
        return response instanceof MementoResponse.Restored restored
                ? restored.result()
                : RestoreResult.Blocked.refused(SafetyIssueType.PERMISSION_DENIED, describe(response));
    }

    private static String describe(MementoResponse response) {
        // A denial yields its detail text; any other response falls back to toString.
        return response instanceof MementoResponse.Denied denied ? denied.detail() : response.toString();
    }

    /** Persist now. Failures are logged rather than thrown. */
    private void flush() {
        try {
            core.save();
        } catch (IOException writeFailed) {
            MementoLog.error("could not write history to " + store.describe(), writeFailed);
        }
    }

    /**
     * The history file could not be parsed or read. It is moved aside so it is not overwritten by
     * the next save, and the instance starts empty.
     */
    private void quarantine(Exception cause) {
        MementoLog.error("history at " + store.describe() + " could not be read", cause);
        try {
            var moved = store.quarantine();
            MementoLog.warn("moved the unreadable history to {} and started with an empty one", moved);
        } catch (IOException moveFailed) {
            MementoLog.error("could not move the unreadable history aside", moveFailed);
        }
    }
}
