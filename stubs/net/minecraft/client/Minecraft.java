// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client, ticked by standin.ClientStart.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    /** The fixed GUI size screens and the HUD are laid out in. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Runs the task on the client's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Asks the game loop to end. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One client tick: the queued tasks, END_CLIENT_TICK, the open screen and delayed sounds. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        soundManager.tick();
    }
}
