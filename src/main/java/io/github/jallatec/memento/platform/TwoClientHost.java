package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.MementoLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The host half of the two client test.
 *
 * <p>The host seats each joining player and stops the server once both clients have left their
 * marker files in {@link #RENDEZVOUS}, or after a timeout.
 *
 * <p>Enabled by setting {@value #FLAG} to {@code host}, so an ordinary server never runs it.
 */
public final class TwoClientHost {

    /**
     * Only the value "host" enables the host; any other value leaves it off.
     */
    public static final String FLAG = "memento.twoClient";

    /** Directory shared between the host and the two clients for their marker files. */
    public static final Path RENDEZVOUS =
            Path.of(System.getProperty("java.io.tmpdir"), "memento-twoclient");

    private static final boolean HOST = "host".equals(System.getProperty(FLAG));

    // Where the two players are seated: close enough to reach the same blocks.
    private static final int A_X = 10, B_X = 13, Z = 10;

    private static int ticks;
    private static boolean halted;

    private TwoClientHost() {
    }

    public static boolean requested() {
        return HOST;
    }

    /** Register the join listener. Call once, on the server side. */
    public static void register() {
        if (!requested()) {
            return;
        }
        try {
            // A failure here is logged and registration still goes ahead.
            Files.createDirectories(RENDEZVOUS);
            // Markers an earlier run left would pass every wait of this one, so they go first.
            try (var stale = Files.list(RENDEZVOUS)) {
                for (Path marker : stale.toList()) {
                    Files.delete(marker);
                }
            }
        } catch (IOException createFailed) {
            MementoLog.error("could not make or clear the two client rendezvous directory", createFailed);
        }
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                seat(handler.getPlayer()));
        MementoLog.operation("two client host ready; players will be seated as they join");
    }

    private static void seat(ServerPlayer player) {
        var level = player.level() instanceof ServerLevel serverLevel ? serverLevel : null;
        if (level == null) {
            return;
        }
        // Names are compared ignoring case; every player not named Alice gets B's seat and kit.
        boolean alice = player.getGameProfile().name().equalsIgnoreCase("Alice");
        int x = alice ? A_X : B_X;
        // The top of the MOTION_BLOCKING heightmap at the seat is used as the teleport height.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, Z);
        // Loads the seat's chunk before the player is moved there.
        level.getChunk(new BlockPos(x, surface, Z));

        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        // One player gets stone; the other gets planks and a pickaxe.
        if (alice) {
            player.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
        } else {
            player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 64));
            player.getInventory().setItem(1, new ItemStack(Items.DIAMOND_PICKAXE));
        }
        player.connection.teleport(x + 0.5, surface, Z + 0.5, 0.0F, 0.0F);
        MementoLog.operation("[MEMENTO 2C] host seated {} at {} {} {} in survival",
                player.getGameProfile().name(), x, surface, Z);
    }

    public static void tick(MinecraftServer server) {
        if (halted || !requested()) {
            return;
        }
        // The marker files are checked only once every 20 ticks.
        if (++ticks % 20 != 0) {
            return;
        }
        boolean both = Files.exists(RENDEZVOUS.resolve("A-done"))
                && Files.exists(RENDEZVOUS.resolve("B-done"));
        // Give up after twenty minutes if the clients never report.
        if (both || ticks > 20 * 60 * 20) {
            halted = true;
            MementoLog.operation("[MEMENTO 2C] host stopping: {}",
                    both ? "both clients reported" : "timed out waiting for them");
            server.halt(false);
        }
    }
}
