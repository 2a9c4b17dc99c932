// Host glue standing in for the Fabric loader and the game's server side: loads the mod, starts and stops servers, joins players, types commands.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;

public final class Host {
    /** Entrypoint kinds already run in this JVM; the loader runs each once. */
    private static final Set<String> LOADED = new HashSet<>();

    private Host() {
    }

    /** A dedicated server on {@code worldDir}; see {@link #start(Path, Commands.CommandSelection)}. */
    public static MinecraftServer start(Path worldDir) {
        return start(worldDir, Commands.CommandSelection.DEDICATED);
    }

    /**
     * Runs the mod's "main" entrypoints (once per JVM), then builds a server on the world folder (created if absent):
     * commands registered, SERVER_STARTING, the levels loaded with their saved blocks, SERVER_STARTED.
     */
    public static MinecraftServer start(Path worldDir, Commands.CommandSelection environment) {
        loadEntrypoints("main");
        try {
            Files.createDirectories(worldDir);
        } catch (IOException cannotCreate) {
            throw new UncheckedIOException(cannotCreate);
        }
        MinecraftServer server = new MinecraftServer(worldDir);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommandDispatcher(), new CommandBuildContext() {
        }, environment);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        server.loadLevels();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    /** SERVER_STOPPING, every player leaves, then the final save; the server is halted. */
    public static void stop(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            leave(player);
        }
        server.saveAllChunks();
        server.halt(false);
    }

    /**
     * A player in survival with permission level 0, standing on top of the world at 0 0 with stone, oak planks
     * and oak doors in the hotbar; in the player list, then JOIN fires. The UUID is the offline one for the name.
     */
    public static ServerPlayer join(MinecraftServer server, String name) {
        ServerLevel level = server.overworld();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(id, name), ClientInformation.createDefault());
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().setItem(0, new ItemStack(Items.STONE, 64));
        player.getInventory().setItem(1, new ItemStack(Items.OAK_PLANKS, 64));
        player.getInventory().setItem(2, new ItemStack(Items.OAK_DOOR, 16));
        player.connection = new ServerGamePacketListenerImpl(player);
        player.connection.teleport(0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5, 0, 0);
        server.getPlayerList().getPlayers().add(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, player.connection, server);
        return player;
    }

    /** DISCONNECT fires, then the player leaves the player list. */
    public static void leave(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.getServer());
        player.getServer().getPlayerList().getPlayers().remove(player);
    }

    /** Runs a typed command line (a leading '/' is optional) as the player; errors go to the player's chat. */
    public static void command(ServerPlayer player, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            player.getServer().getCommandDispatcher().execute(command, new CommandSourceStack(player));
        } catch (CommandSyntaxException syntax) {
            player.sendSystemMessage(Component.literal(syntax.getMessage()));
        } catch (RuntimeException failure) {
            player.sendSystemMessage(Component.literal("An unexpected error occurred trying to execute that command: " + failure));
        }
    }

    /**
     * Creates and runs each entrypoint of {@code kind} ("main": ModInitializer, "client": ClientModInitializer)
     * named by the fabric.mod.json files on the class path; a kind already run in this JVM is skipped.
     */
    public static synchronized List<Object> loadEntrypoints(String kind) {
        List<Object> created = new ArrayList<>();
        if (!LOADED.add(kind)) {
            return created;
        }
        for (JsonObject mod : modDescriptions()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    Object entrypoint = Class.forName(name).getDeclaredConstructor().newInstance();
                    created.add(entrypoint);
                    switch (kind) {
                        case "main" -> ((ModInitializer) entrypoint).onInitialize();
                        case "client" -> ((ClientModInitializer) entrypoint).onInitializeClient();
                        default -> throw new IllegalArgumentException("unknown entrypoint kind " + kind);
                    }
                } catch (ReflectiveOperationException broken) {
                    throw new IllegalStateException("cannot create entrypoint " + name, broken);
                }
            }
        }
        return created;
    }

    /** Every fabric.mod.json on the class path. */
    static List<JsonObject> modDescriptions() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(Host.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
        return mods;
    }

    /** A JSON resource on the class path. */
    static JsonObject readJson(String resource) {
        URL url = Host.class.getClassLoader().getResource(resource);
        if (url == null) {
            throw new IllegalStateException(resource + " is not on the class path");
        }
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }
}
