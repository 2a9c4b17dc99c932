/*
 * Registers undo, redo and history key mappings under one Controls category and polls them at the
 * end of every client tick. register() must run first: until then the fields are null and poll
 * returns at once. Each tick empties every key's queued clicks, then acts only when no screen is
 * open, sending undo or redo requests or opening the history screen. The accessors return the
 * registered mappings.
 */
package io.github.jallatec.memento.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.jallatec.memento.Memento;
import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.screen.HistoryScreen;
import io.github.jallatec.memento.net.MementoAction;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The three keybinds, under their own category in the Controls screen.
 */
public final class MementoKeys {

    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Memento.id("memento"));

    private static KeyMapping undo;
    private static KeyMapping redo;
    private static KeyMapping history;

    private MementoKeys() {
    }

    public static void register() {
        undo = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.memento.undo", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, CATEGORY));
        redo = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.memento.redo", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, CATEGORY));
        history = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.memento.history", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(MementoKeys::poll);
    }

    private static void poll(Minecraft client) {
        // Only undo is checked because register sets all three keys together. With no player in
        // the world there is no one to act for.
        if (undo == null || client.player == null) {
            return;
        }
        // drain every key's backlog each tick, even while a screen is up, so
        // clicks made there are not replayed later.
        boolean undoPressed = false;
        boolean redoPressed = false;
        boolean historyPressed = false;
        // Clicks queued in one tick collapse into a single action per key. For example, three undo
        // presses in one tick send UNDO_LATEST once.
        while (undo.consumeClick()) {
            undoPressed = true;
        }
        while (redo.consumeClick()) {
            redoPressed = true;
        }
        while (history.consumeClick()) {
            historyPressed = true;
        }
        // never act while a screen is up.
        if (client.gui.screen() != null) {
            return;
        }
        // Undo and redo can both fire in the same tick. When they do, undo is asked first.
        if (undoPressed) {
            ClientOutcome.ask(MementoAction.UNDO_LATEST);
        }
        if (redoPressed) {
            ClientOutcome.ask(MementoAction.REDO_LATEST);
        }
        if (historyPressed) {
            HistoryScreen.open(client);
        }
    }

    /**
     * Null until register has run.
     */
    public static KeyMapping undoKey() {
        return undo;
    }

    public static KeyMapping redoKey() {
        return redo;
    }

    public static KeyMapping historyKey() {
        return history;
    }
}
