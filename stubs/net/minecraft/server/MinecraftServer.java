// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: levels, players, a world folder, a tick counter and a task queue.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.parse("minecraft:overworld"));
    /** Vanilla's default: an autosave every five minutes. */
    private static final int AUTOSAVE_TICKS = 6000;
    /** A player picks up stacks lying within this many blocks. */
    private static final double PICKUP_RANGE = 3;

    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private volatile boolean halted;
    private boolean autoSave = true;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    /** Creates the overworld and reads back its saved blocks. */
    public void loadLevels() {
        ServerLevel overworld = new ServerLevel(this, OVERWORLD);
        overworld.load();
        levels.put(OVERWORLD, overworld);
    }

    public ServerLevel overworld() {
        return levels.get(OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Queues the task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Marks the server to stop; the loop running it sees {@link #isHalted()}. */
    public void halt(boolean waitForShutdown) {
        halted = true;
    }

    public boolean isHalted() {
        return halted;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /** Writes every level's blocks, then tells AFTER_SAVE listeners. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        saveAllChunks();
        ServerLifecycleEvents.AFTER_SAVE.invoker().onAfterSave(this, flush, force);
        return true;
    }

    public void saveAllChunks() {
        levels.values().forEach(ServerLevel::save);
    }

    /** One tick: queued tasks, the counter, pickups of stacks dropped earlier, the autosave, then END_SERVER_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        tickCount++;
        for (ServerPlayer player : playerList.getPlayers()) {
            pickUp(player);
        }
        if (autoSave && tickCount % AUTOSAVE_TICKS == 0) {
            saveEverything(true, false, false);
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    private static void pickUp(ServerPlayer player) {
        for (Iterator<Level.DroppedItem> lying = player.level().drops.iterator(); lying.hasNext(); ) {
            Level.DroppedItem drop = lying.next();
            double dx = drop.x() - player.getX();
            double dy = drop.y() - player.getY();
            double dz = drop.z() - player.getZ();
            if (dx * dx + dy * dy + dz * dz <= PICKUP_RANGE * PICKUP_RANGE && player.getInventory().add(drop.stack())) {
                lying.remove();
            }
        }
    }
}
