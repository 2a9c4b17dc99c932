/*
 * Runs a fixed sequence of timed phases, one step per server tick, in which a crowd of fake
 * players builds, mines, flips levers or idles, each case run once with MEMENTO capture and once
 * inside the recorder's suppression. tick waits out a settling period, then runOneTick prepares
 * fresh lanes at the start of each phase, times act, and stores the samples. record reduces each
 * measured phase to a median, and finish subtracts each suppressed median from its recording
 * partner before halting the server. All state is static and moves forward only through tick, so
 * the run happens once per JVM.
 */
package io.github.jallatec.memento.platform;

import com.mojang.authlib.GameProfile;

import io.github.jallatec.memento.MementoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Measures the shared tick cost of MEMENTO during survival-like crowd activity.
 *
 * <p>The suppressed phase runs the identical world and player mutation path outside MEMENTO capture.
 * Their paired difference is the measured recording infrastructure contribution; it is not inferred
 * from the recording phase alone.
 */
public final class TickCostBenchmark {

    public static final String FLAG = "memento.tickBenchmark";
    private static final int FLOOR_Y = 200;
    /**
     * Each phase runs 12 untimed ticks then 30 timed ones, 42 in all; prepare lays floor for that
     * many steps plus two.
     */
    private static final int WARMUP_TICKS = 12;
    private static final int MEASURED_TICKS = 30;

    private enum Behaviour { IDLE, BUILDING, MINING, REDSTONE }

    /**
     * A warmup phase is timed like any other, but its median is stored as zero and no line is
     * logged; the three-argument constructor makes a measured phase.
     */
    private record Phase(int players, Behaviour behaviour, boolean recording, boolean warmup) {
        Phase(int players, Behaviour behaviour, boolean recording) {
            this(players, behaviour, recording, false);
        }
    }

    /**
     * 40 phases: 8 warmups then 32 measured, always added recording first, so each recording phase
     * sits at an even index and its suppressed twin at the next odd one, which finish relies on.
     */
    private static final List<Phase> PHASES = phases();

    private static boolean done;
    private static boolean started;
    private static int settling;
    private static int phaseIndex;
    private static int tickInPhase;
    /**
     * Holds the 30 timed ticks of the current phase, indexed from zero after the warmup ticks;
     * record replaces it with a fresh array.
     */
    private static long[] samples = new long[MEASURED_TICKS];
    private static final List<String> RESULTS = new ArrayList<>();
    /**
     * One median per phase index, in nanoseconds; warmup phases and phases never reached stay
     * zero.
     */
    private static final long[][] MEDIANS = new long[PHASES.size()][1];
    private static ServerPlayer[] crowd = new ServerPlayer[0];

    private TickCostBenchmark() {
    }

    /**
     * Read once when the class loads, so the system property must already be set at JVM start.
     */
    private static final boolean REQUESTED = Boolean.getBoolean(FLAG);

    public static boolean requested() {
        return REQUESTED;
    }

    private static List<Phase> phases() {
        List<Phase> phases = new ArrayList<>();
        // Warmup pairs for every behaviour run first; their results are discarded.
        for (var behaviour : Behaviour.values()) {
            phases.add(new Phase(8, behaviour, true, true));
            phases.add(new Phase(8, behaviour, false, true));
        }
        // Each player count runs every behaviour, for example 10 players MINING recording, then 10
        // players MINING suppressed.
        for (var players : new int[] { 1, 5, 10, 20 }) {
            for (var behaviour : Behaviour.values()) {
                phases.add(new Phase(players, behaviour, true));
                phases.add(new Phase(players, behaviour, false));
            }
        }
        return List.copyOf(phases);
    }

    public static void tick(MinecraftServer server) {
        // Once done is set, after the last phase or after a failure, every later tick returns at
        // once.
        if (done || !requested()) {
            return;
        }
        // Let the server settle before the first phase.
        if (settling++ < 60) {
            return;
        }
        if (!started) {
            started = true;
            MementoLog.operation("[MEMENTO PERF] tick cost benchmark starting: {} phases", PHASES.size());
        }
        try {
            runOneTick(server);
        } catch (Throwable failure) {
            MementoLog.error("tick cost benchmark failed", failure);
            finish(server);
        }
    }

    private static void runOneTick(MinecraftServer server) {
        var phase = PHASES.get(phaseIndex);
        var level = server.overworld();
        // A new crowd and fresh lanes are built on the first tick of every phase, before the clock
        // starts, so setup is never sampled.
        if (tickInPhase == 0) {
            prepare(server, level, phase);
        }

        // Only act is timed: the player actions plus one engine tick.
        long start = System.nanoTime();
        act(level, phase, tickInPhase);
        long elapsed = System.nanoTime() - start;
        // Ticks 0 to 11 are warmup; tick 12 goes to samples[0] and tick 41 to samples[29].
        if (tickInPhase >= WARMUP_TICKS) {
            samples[tickInPhase - WARMUP_TICKS] = elapsed;
        }

        tickInPhase++;
        // After tick 41 the phase closes and the next phase starts again from tickInPhase 0.
        if (tickInPhase >= WARMUP_TICKS + MEASURED_TICKS) {
            if (phase.warmup()) {
                MEDIANS[phaseIndex][0] = 0L;
            } else {
                record(phase);
            }
            tickInPhase = 0;
            phaseIndex++;
            if (phaseIndex >= PHASES.size()) {
                finish(server);
            }
        }
    }

    private static void prepare(MinecraftServer server, ServerLevel level, Phase phase) {
        crowd = new ServerPlayer[phase.players()];
        for (int index = 0; index < phase.players(); index++) {
            // The UUID is derived from "bench-" plus the index, so player 3 has the same identity
            // in every phase.
            var player = new ServerPlayer(server, level,
                    new GameProfile(UUID.nameUUIDFromBytes(("bench-" + index).getBytes()), "Bench" + index),
                    ClientInformation.createDefault());
            player.gameMode.setLevel(level);
            // Lanes are four blocks apart in x, so player 2 works at x=8.
            int lane = index * 4;
            player.setPos(lane + 0.5, FLOOR_Y + 1.0, -2.5);
            player.getInventory().clearContent();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 64));
            crowd[index] = player;
            // Steps cover z=0 to 43, two past z=41, the last z a timed tick touches.
            for (int step = 0; step < WARMUP_TICKS + MEASURED_TICKS + 2; step++) {
                var floor = new BlockPos(lane, FLOOR_Y, step);
                level.getChunk(floor);
                level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                // Mining lanes get stone above each floor block to break; other lanes get air, so
                // placed blocks have room.
                level.setBlock(floor.above(), phase.behaviour() == Behaviour.MINING
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            if (phase.behaviour() == Behaviour.REDSTONE) {
                var lever = new BlockPos(lane, FLOOR_Y + 1, 0);
                level.setBlock(lever, Blocks.LEVER.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    private static void act(ServerLevel level, Phase phase, int tick) {
        // With no active MementoServer nothing is performed, so the sample is close to zero.
        MementoServer.active().ifPresent(memento -> {
            if (phase.recording()) {
                perform(level, phase, tick);
            } else {
                // The suppressed path runs the same actions with capture turned off, giving the
                // baseline for the pair.
                memento.core().recorder().whileSuppressed(() -> {
                    perform(level, phase, tick);
                    return null;
                });
            }
            // The engine tick runs in both paths, so both sides of each pair include it.
            memento.core().tick(System.currentTimeMillis());
        });
    }

    private static void perform(ServerLevel level, Phase phase, int tick) {
        for (int index = 0; index < crowd.length; index++) {
            var player = crowd[index];
            int lane = index * 4;
            switch (phase.behaviour()) {
                case BUILDING -> {
                    // Building places stone on top of floor block z=tick, so each tick fills a new
                    // cell.
                    var floor = new BlockPos(lane, FLOOR_Y, tick);
                    var hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
                    // The hand is refilled every tick so the stack never runs out.
                    player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 64));
                    player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
                            InteractionHand.MAIN_HAND, hit);
                }
                case MINING -> player.gameMode.destroyBlock(new BlockPos(lane, FLOOR_Y + 1, tick));
                case REDSTONE -> {
                    var lever = new BlockPos(lane, FLOOR_Y + 1, 0);
                    var hit = new BlockHitResult(Vec3.atCenterOf(lever), Direction.NORTH, lever, false);
                    // Using the lever with an empty hand flips it every tick, so the same block
                    // changes back and forth.
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
                }
                // IDLE does nothing, so its timing covers only the engine tick.
                default -> {
                }
            }
        }
    }

    private static void record(Phase phase) {
        long[] sorted = samples.clone();
        Arrays.sort(sorted);
        // With 30 samples, index 15 is the upper of the two middle values.
        long median = sorted[sorted.length / 2];
        MEDIANS[phaseIndex][0] = median;
        final var line = String.format(Locale.ROOT,
                "%-9s %2d player(s) recording=%-5s: %7.4f ms per tick, %7.4f ms per player",
                phase.behaviour(), phase.players(), phase.recording(), median / 1_000_000.0,
                median / 1_000_000.0 / phase.players());
        RESULTS.add(line);
        MementoLog.operation("[MEMENTO PERF] {}", line);
        samples = new long[MEASURED_TICKS];
    }

    private static void finish(MinecraftServer server) {
        done = true;
        MementoLog.operation("[MEMENTO PERF] ---- MEMENTO's own share, recording minus suppressed ----");
        // Walks the pairs (0,1), (2,3) and so on; skipping the warmups leaves the 16 measured
        // pairs.
        for (int index = 0; index + 1 < PHASES.size(); index += 2) {
            var recording = PHASES.get(index);
            if (recording.warmup()) {
                continue;
            }
            // For example, 3_000_000 ns recording minus 2_400_000 ns suppressed gives +0.6000 ms
            // per tick, or +0.0600 ms per player with 10 players; the result can be negative.
            long deltaPerTick = MEDIANS[index][0] - MEDIANS[index + 1][0];
            MementoLog.operation(String.format(Locale.ROOT,
                    "[MEMENTO PERF] TICK_COST %-9s %2d player(s): %+8.4f ms per tick, %+8.4f ms per player per tick",
                    recording.behaviour(), recording.players(), deltaPerTick / 1_000_000.0,
                    deltaPerTick / 1_000_000.0 / recording.players()));
        }
        MementoLog.operation("[MEMENTO PERF] tick cost benchmark finished, stopping the server");
        // Stopping the server ends the run; done is already set, so no further tick repeats it.
        server.halt(false);
    }
}
