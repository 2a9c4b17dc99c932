/*
 * Fabric server entrypoint that wires the mod in at startup: it registers network payloads and
 * their server handlers, the commands and the two-client host, then routes server start, stop,
 * world save, end of tick and player disconnect to static MementoServer methods, which do all
 * later work.
 */
package io.github.jallatec.memento;

import io.github.jallatec.memento.command.MementoCommands;
import io.github.jallatec.memento.net.MementoNetworking;
import io.github.jallatec.memento.platform.MementoServer;
import io.github.jallatec.memento.platform.TwoClientHost;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;

/** Server-side entrypoint. */
public class Memento implements ModInitializer {

    public static final String MOD_ID = "memento";

    @Override
    public void onInitialize() {
        MementoNetworking.registerPayloads();
        MementoNetworking.registerServerHandlers();
        MementoCommands.register();
        TwoClientHost.register();
        // STARTING comes before any level loads: start() loads the history, and what it cannot yet
        // judge against the world waits for the retry every 100 ticks, which reconciles it.
        ServerLifecycleEvents.SERVER_STARTING.register(MementoServer::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> MementoServer.stop());
        // The flush and force flags are ignored, so every world save also saves the history.
        ServerLifecycleEvents.AFTER_SAVE.register((server, flush, force) -> MementoServer.saveWithWorld());
        ServerTickEvents.END_SERVER_TICK.register(server -> MementoServer.tick());
        // Only the disconnecting player is passed on; the server argument goes unused.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> MementoServer.playerLeft(handler.getPlayer()));

        MementoLog.operation("ready on the server - /memento, /memento undo, /memento redo, /memento preview");
    }

    /**
     * Builds an identifier in this mod's namespace, e.g. id("undo") gives memento:undo.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
